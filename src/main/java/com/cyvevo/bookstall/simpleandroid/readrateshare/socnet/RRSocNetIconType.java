/*
 * Maps the four known social network ids to the icon and to the checked and unchecked background
 * resources the adapter draws for them; every unchecked background is transparent.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare.socnet;

import com.cyvevo.bookstall.R;

public enum RRSocNetIconType {

    FACEBOOK("facebook", R.drawable.sa_ic_rr_fb,
            R.color.sa_rr_facebook_pressed, android.R.color.transparent),
    TWITTER("twitter", R.drawable.sa_ic_rr_twiter,
            R.color.sa_rr_tweeter_pressed, android.R.color.transparent),
    VK("vk", R.drawable.sa_ic_rr_vk,
            R.color.sa_rr_vk_pressed, android.R.color.transparent),
    ODNOKLASSNIKI("odnoklassniki", R.drawable.sa_ic_rr_odnoklassniki,
            R.color.sa_rr_odnoklassniki_pressed, android.R.color.transparent);

    final String id;
    final int iconRes;
    final int activeBgRes;
    final int passiveBgRes;

    RRSocNetIconType(String id, int iconRes, int activeBgRes, int passiveBgRes) {
        this.id = id;
        this.iconRes = iconRes;
        this.activeBgRes = activeBgRes;
        this.passiveBgRes = passiveBgRes;
    }

    /**
     * Matches the exact id string in a linear scan, and any other id, including null, yields null,
     * which sends the adapter to its URL-loaded path.
     */
    public static RRSocNetIconType typeOf(String id) {
        for (RRSocNetIconType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
