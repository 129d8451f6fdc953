package com.cyvevo.bookstall.simpleandroid.readrateshare.socnet;

import java.io.Serializable;

/**
 * A social network ReadRate can share to: its id, whether it can be chosen, and its icons for
 * the checked and unchecked states.
 */
public class RRSocNet implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public boolean active;
    public String active_url;
    public String inactive_url;
}
