/*
 * A value object that names one rendered font atlas by size, font name and character set. It is
 * the serializable key of the renderer's on-disk cache table, so equals and hashCode must agree,
 * and both read all three fields.
 */
package com.norrino.textrendering;

import java.io.Serializable;

public class FontDescription implements Serializable {
    /**
     * Serialized cache tables record this value; changing it makes stored tables fail to
     * deserialize.
     */
    private static final long serialVersionUID = 0L;

	private float mFontSize;
    private String mFontName, mCharCodes;

    public float getFontSize() {
		return mFontSize;
	}
	public String getFontName() {
		return mFontName;
	}
	public String getCharCodes() {
		return mCharCodes;
	}
	
	public void setFontSize(float size) {
		this.mFontSize = size;
	}
	public void setFontName(String name) {
		this.mFontName = name;
	}
	public void setCharCodes(String codes)
	{
		this.mCharCodes = codes;
	}
	
	public FontDescription(float fontSize, String fontName, String charCodes)
	{
		this.mFontSize = fontSize;
		this.mFontName = fontName;
		this.mCharCodes = charCodes;
	}
	
	/**
	 * Combines the three field hashes with the usual 31 multiplier; the name and codes must be
	 * non-null, or this throws NullPointerException.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int hash = 1;
		hash = prime * hash + mCharCodes.hashCode();
		hash = prime * hash + mFontName.hashCode();
		hash = prime * hash + new Float(mFontSize).hashCode();
		return hash;
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if ((other != null))
		{
			if (other == this)
			{
				result = true;
			}
			else
			{
				if (other instanceof FontDescription)
				{
					result = equalsToFontDescription((FontDescription) other);
				}
			}
		}
		return result;
	}

	/**
	 * Sizes compare with float ==, so 12.0f and 12.5f are different keys; the name and codes
	 * compare by string content.
	 */
	private boolean equalsToFontDescription(FontDescription other) {
		return ((this.getFontSize() == other.getFontSize()) && (this.getFontName().equals(other.getFontName()) && (this.getCharCodes().equals(other.getCharCodes()))));
	}
	
	@Override
	public String toString() {
		String str = this.getClass().getName();
		if (str != null && str.length() != 0)
		{
			str += "[fontSize=" + mFontSize + ", fontName=" + mFontName + ", charCodes=" + mCharCodes + "]";
		}
		return str;
	}
}
