/*
 * Holds three user settings with defaults, read and written through plain getters and setters.
 */
package com.valberel.wrapper;

/**
 * 存储用户配置的类
 * 
 * 
 */
public class ConfigWrapper {

	
	private boolean isSetfavoritiesInfront = false;

	/**
	 * Defaults to true, so isShowGuide reports true until a caller changes it.
	 */
	private boolean isShowGuide = true;
	
	/**
	 * Stays -1 until setNotpromptVersion stores a value.
	 */
	private int notpromptVersion = -1;

	public int getNotpromptVersion() {
		return notpromptVersion;
	}

	public void setNotpromptVersion(int notpromptVersion) {
		this.notpromptVersion = notpromptVersion;
	}

	public boolean isShowGuide() {
		return isShowGuide;
	}

	public void setShowGuide(boolean isShowGuide) {
		this.isShowGuide = isShowGuide;
	}

	public boolean isSetfavoritiesInfront() {
		return isSetfavoritiesInfront;
	}

	public void setSetfavoritiesInfront(boolean isSetfavoritiesInfront) {
		this.isSetfavoritiesInfront = isSetfavoritiesInfront;
	}

}
