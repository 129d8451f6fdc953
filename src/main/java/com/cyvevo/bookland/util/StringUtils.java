/*
 * Static string and URL helpers used across the app: emptiness and format checks, building and
 * parsing query strings, choosing a string resource for an exception, formatting money, hex SHA-1
 * digests and trimming names. Every method is stateless and works only on its arguments, so
 * callers may use them from any thread in any order. The class cannot be instantiated.
 */
package com.cyvevo.bookland.util;

import android.util.Patterns;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.mvc.model.AccountModel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringUtils
{

	public static final String URL_SEPARATOR = "/";
	public static final String EMPTY = "";
	public static final String UTF_8 = "UTF-8";

	private StringUtils() {
	}

	/**
	 * Returns false for null; otherwise the whole sequence must match Android's built-in email
	 * pattern, not just part of it.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		}
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	/**
	 * True for null, for "" and for text made only of whitespace as Character.isWhitespace sees
	 * it, so " \t" is blank but " a " is not.
	 */
	public static boolean isBlank(final String str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	/**
	 * <p>
	 * Checks if a String is empty ("") or null.
	 * </p>
	 * <pre>
	 * StringUtils.isEmpty(null)      = true
	 * StringUtils.isEmpty("")        = true
	 * StringUtils.isEmpty(" ")       = false
	 * StringUtils.isEmpty("bob")     = false
	 * StringUtils.isEmpty("  bob  ") = false
	 * </pre>
	 *
	 * @param str the String to check, may be null
	 * @return <code>true</code> if the String is empty or null
	 */
	public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

	/**
	 * True for null, "" and the literal word null in any letter case, such as "NULL"; a string of
	 * spaces is not treated as empty.
	 */
	public static boolean isEmptyOrNull(String string)
	{
		return validateJSONString(string) == null;
	}

	/**
	 * Returns null for the same inputs isEmptyOrNull rejects, and otherwise returns the argument
	 * unchanged and untrimmed.
	 */
	public static String validateJSONString(String string) {
		return isEmpty(string) || string.equalsIgnoreCase("null") ? null : string;
	}

	public static String trimToEmpty(String str) {
        return str == null ? EMPTY : str.trim();
    }

	/**
	 * Only checks that the text is non-null with at least one character; a single space passes.
	 */
	public static final boolean isValidPassword(CharSequence target) {
		if (target == null) {
			return false;
		}
		return (target.length() > 0);
	}
	
	public static final String getFileNameFromURL(String url) {
        String filename = null;
        if (url != null) {
            int lastSlashIndex = url.lastIndexOf(URL_SEPARATOR);
            filename = (lastSlashIndex != -1) ? url.substring(lastSlashIndex + 1) : url;
        }
        return filename;
    }
	
	/**
	 * Joins entries as key=value pairs separated by '&', in the map's iteration order; only values
	 * are URL-encoded, never keys. With encode, {a:"x y", b:"1"} gives "a=x+y&b=1", and an empty
	 * map gives "".
	 */
	public static final String getParamsString(Map<String, String> requestParams, boolean encode) {
		StringBuilder sb = new StringBuilder();
		String param;
		try {
			for (Map.Entry<String, String> entry : requestParams.entrySet()) {
				param = entry.getValue();
				if (encode) {
					param = URLEncoder.encode(param, UTF_8);
				}
				sb.append(entry.getKey()).append('=').append(param).append('&');
			}
			// drop the trailing '&'
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this exists to turn the
			// checked exception into an unchecked one.
			throw new RuntimeException("Unsupported encoding", e);
		}
		return sb.toString();
	}
	
	/**
	 * Inverse of getParamsString. "a=1&b=x%20y&c" with decode gives {a:"1", b:"x y", c:""}, and ""
	 * gives one entry with an empty key and value. A repeated key keeps its first position in the
	 * map but takes the later value. Keys are never decoded.
	 */
	public static final Map<String, String> getParamsMap(String requestParams, boolean decode) {
		Map<String, String> paramsMap = new LinkedHashMap<String, String>();
		try {
			String[] params = requestParams.split("&");
			String paramKey;
			String paramValue;
			for (String s : params) {
				// A limit of 2 splits only at the first '=', so a value such as "x=y" keeps its
				// own '='.
				String[] splitParam = s.split("=", 2);
				paramKey = splitParam[0];
				paramValue = EMPTY;
				if (splitParam.length > 1) {
					paramValue = splitParam[1];
				}
				if (decode) {
					paramValue = URLDecoder.decode(paramValue, UTF_8);
				}
				paramsMap.put(paramKey, paramValue);
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unsupported encoding");
		}
		return paramsMap;
	}
	

	/**
	 * An IOException whose message is exactly "no internet" maps to the no-internet text, and any
	 * other IOException maps to the network error. A null argument fails both instanceof tests and
	 * falls through to the unknown-error text.
	 */
	public static int getErrorMessageId(Exception exception) {
		int messageId;
		if (exception instanceof IOException) {
			messageId = "no internet".equals(exception.getMessage())
					? R.string.error_no_internet : R.string.error_network_error;
		} else if(exception instanceof AccountModel.AccountNotLoggedException) {
			messageId = R.string.error_not_logged;
		} else {
			messageId = R.string.error_uknown;
		}

		return messageId;
	}

	/**
	 * A non-null currency argument overrides the money's own currency; an amount of 9.99 with
	 * "EUR" gives "9.99 EUR".
	 */
	public static String getMoneyString(Money money, String currency) {
		if (currency == null)
			currency = money.getCurrency();
		return money.amount.toString() + " " + currency;

	}

	/**
	 * Hashes the UTF-8 bytes and returns 40 lowercase hex characters. On any exception it logs and
	 * returns "", so callers cannot tell a failure apart from an empty result except by that
	 * value.
	 */
	public static String encryptSHA1(String string) {
        String sha1 = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(string.getBytes("UTF-8"));
            sha1 = byteToHex(crypt.digest());
        } catch (Exception e) {
            OSTLogger.e("Could not get sha1 fingerprint", e);
        }
        return sha1;
    }

    /**
     * %02x writes two hex digits per byte, and a negative byte is treated as unsigned, so -1
     * becomes "ff".
     */
    private static String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }

    /**
     * Strips only ' ' characters, unlike trim(): "  a\t " becomes "a\t", and text made only of
     * spaces becomes "".
     */
    public static String removeLeadingAndTrailingSpaces(String str) {
        while(str.startsWith(" "))
            str = str.substring(1);
        while(str.endsWith(" "))
            str = str.substring(0, str.length()-1);
        return str;
    }

	/**
	 * If the name ends with a space followed by one of the listed dash characters, it drops
	 * exactly those two characters, so "Name —" becomes "Name"; only one such pair is removed.
	 */
	public static String removeDashFromNameEnd(String userName) {
		return userName.endsWith(" —")||userName.endsWith(" ‒")||userName.endsWith(" –")||userName.endsWith(" —")||userName.endsWith(" ―")? userName.substring(0,userName.length()-2):userName;
	}
}
