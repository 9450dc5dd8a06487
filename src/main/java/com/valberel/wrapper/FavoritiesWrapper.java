/*
 * One stored favourite: numeric id, display name and link, plus a selection flag. It is a plain
 * data holder with getters and setters.
 */
package com.valberel.wrapper;

/**
 * 收藏夹的一项
 */
public class FavoritiesWrapper {

	private long id;
	private String name;
	private String href;
	/**
	 * False until a caller sets it, including after the no-argument constructor.
	 */
	private boolean isSelcted = false;

	public FavoritiesWrapper() {
	}

	public FavoritiesWrapper(long id, String name, String href) {
		this.id = id;
		this.name = name;
		this.href = href;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public boolean isSelcted() {
		return isSelcted;
	}

	public void setSelcted(boolean isSelcted) {
		this.isSelcted = isSelcted;
	}
}
