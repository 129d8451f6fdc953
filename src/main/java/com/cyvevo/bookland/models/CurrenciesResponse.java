/*
 * Holds the list of available currencies, the user's currency and the id of a fallback currency,
 * and can be passed between Android components as a Parcelable. Currencies are looked up by id
 * with a linear scan of the list, which the fallback lookup also uses. The parcel holds the list,
 * then the user currency, then the fallback id, and the parcel constructor reads them back in that
 * same order.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CurrenciesResponse  implements Parcelable {
	
    private Currency userCurrency;
    private String fallbackCurrenct;
    private List<Currency> currenciesList;
	
    public CurrenciesResponse() {
	}
    
	/**
	 * Reads must follow the write order in writeToParcel exactly, or fields receive the wrong
	 * data.
	 */
	public CurrenciesResponse(Parcel parcel) {
		currenciesList = new ArrayList<Currency>();
		parcel.readList(currenciesList, Currency.class.getClassLoader());
		userCurrency = parcel.readParcelable(Currency.class.getClassLoader());
		fallbackCurrenct = parcel.readString();
	}
    
    /**
     * Returns the first currency in list order whose id equals the argument, or null when none
     * does. The default constructor leaves the list null, so the list must be set before calling
     * this.
     */
    public Currency getCurrencyById(String id) {
    	Currency result = null;
    	for (Currency curr : currenciesList) {
    		if (curr.getId().equals(id)) {
    			result = curr;
    			break;
    		}
    	}
    	if (result != null) {
    		return result;
    	}
    	return null;

    }
    
    
    
	public List<Currency> getCurrenciesList() {
		return currenciesList;
	}

	public void setCurrenciesList(List<Currency> currenciesList) {
		this.currenciesList = currenciesList;
	}

	public Currency getUserCurrency() {
		return userCurrency;
	}

	public void setUserCurrency(Currency userCurrency) {
		this.userCurrency = userCurrency;
	}

	public String getFallbackCurrency() {
		return fallbackCurrenct;
	}

	public void setFallbackCurrency(String fallbackCurrenct) {
		this.fallbackCurrenct = fallbackCurrenct;
	}

	/**
	 * Resolves the fallback id to its Currency from the list; null when that id is not listed.
	 */
	public Currency getFallbackCurrencyModel() {
		return getCurrencyById(fallbackCurrenct);
	}

	public boolean isUserCurrencyInCurrenciesList() {
		// Uses the list's contains, so a match follows Currency's equals method.
		return currenciesList.contains(userCurrency);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(currenciesList);
		dest.writeParcelable(userCurrency, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeString(fallbackCurrenct);
	}

	/**
	 * Creator that Android uses to rebuild instances from a parcel.
	 */
	public static final Parcelable.Creator<CurrenciesResponse> CREATOR
	= new Parcelable.Creator<CurrenciesResponse>() {
		public CurrenciesResponse createFromParcel(Parcel in) {
			return new CurrenciesResponse(in);
		}
	
		public CurrenciesResponse[] newArray(int size) {
			return new CurrenciesResponse[size];
		}
	};
}
