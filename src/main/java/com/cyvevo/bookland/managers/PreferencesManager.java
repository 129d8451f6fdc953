/*
 * Saves store display and purchase state in a private SharedPreferences file, storing the shopping
 * cart and the purchased book ids as JSON text through Jackson, while the download directory is
 * read and written through AppSettings instead. Every write uses commit, which writes to disk
 * before returning. The getters return an empty set instead of null when nothing is stored or the
 * stored text fails to parse.
 */
package com.cyvevo.bookland.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvevo.bookland.models.CartItem;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.settings.AppSettings;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PreferencesManager {

	private SharedPreferences prefs;
	private ObjectMapper cart_mapper = new ObjectMapper();
	private ObjectMapper purc_mapper = new ObjectMapper();

	PreferencesManager(Context context) {
		this.prefs = context.getSharedPreferences("bookland_store_prefferences", Context.MODE_PRIVATE);
	}

	public void setContentDisplayMode(ContentSettingsModel.DisplayMode displayMode) {
		// A null displayMode throws NullPointerException at name().
		prefs.edit().putString("ContentSettingsModel.displayMode", displayMode.name()).commit();
	}

	public ContentSettingsModel.DisplayMode getContentDisplayMode() {
		final String mode = prefs.getString("ContentSettingsModel.displayMode",
				ContentSettingsModel.DisplayMode.FRAME.name());
		// Falls back to FRAME when unset; a stored name that matches no constant makes valueOf
		// throw IllegalArgumentException.
		return ContentSettingsModel.DisplayMode.valueOf(mode);
	}

	public void setDownloadDirecory(String path) {
		AppSettings.BookStore.putDownloadDirecory(path);
	}

	public String getDownloadDirecory() {
		return AppSettings.BookStore.getDownloadDirecory();
	}

	public void setShopCart(Set<CartItem> cart) {
		final String key = "PurchaseModel.shopCart";
		// A null or empty cart removes the key, so getShopCart returns an empty set.
		if (cart == null || cart.isEmpty()) {
			prefs.edit().remove(key).commit();
		} else {
			try {
				// Sample items are not persisted: a cart of A and sample B stores only A. If every
				// item is a sample, an empty JSON array is stored instead of removing the key.
				Set<CartItem> res = new HashSet<CartItem>(cart);
				for (CartItem ci : cart) if (ci.isSample()) res.remove(ci);
				// If serialising fails the exception is dropped and the previously stored cart
				// stays in place.
				String json = cart_mapper.writeValueAsString(res);
				prefs.edit().putString(key, json).commit();
			} catch (JsonProcessingException e) {
			}
		}
	}

	public Set<CartItem> getShopCart() {
		final String key = "PurchaseModel.shopCart";
		Set<CartItem> res = null;
		try {
			final String json = prefs.getString(key, null);
			if (json != null && json.length() > 0) {
				res = cart_mapper.readValue(new StringReader(json), new TypeReference<Set<CartItem>>() {
				});
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Collections.emptySet is immutable, so callers must not add to the set returned for the
		// empty case.
		return res != null ? res : Collections.<CartItem> emptySet();
	}

	public void setPurchasedBooks(Set<String> items) {
		final String key = "PurchaseModel.purchasedBooks";
		// Same rule as the cart: an empty set removes the key, and a serialising failure keeps the
		// old value.
		if (items == null || items.isEmpty()) {
			prefs.edit().remove(key).commit();
		} else {
			try {
				String json = purc_mapper.writeValueAsString(items);
				prefs.edit().putString(key, json).commit();
			} catch (JsonProcessingException e) {
			}
		}
	}

	public Set<String> getPurchasedBooks() {
		final String key = "PurchaseModel.purchasedBooks";
		Set<String> res = null;
		try {
			String json = prefs.getString(key, null);
			if (json != null && json.length() > 0) {
				res = purc_mapper.readValue(new StringReader(json), new TypeReference<Set<String>>() {
				});
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res != null ? res : Collections.<String> emptySet();
	}
}
