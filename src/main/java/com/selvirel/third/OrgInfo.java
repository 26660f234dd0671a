package com.selvirel.third;

/**
 * One organisation of the organisation-login list (see OrgListParser): its name, its icon under
 * http://files.example/ishome/, and what its login screen shows (banner image under
 * http://data.readapp.example/ishome/, account and password hints).
 */
public class OrgInfo {
	private String name;
	private String iconPath;
	private String bannerUrl;
	private String accountHint;
	private String passwordHint;

	public OrgInfo(String name, String iconPath, String bannerUrl, String accountHint, String passwordHint) {
		this.name = name;
		this.iconPath = iconPath;
		this.bannerUrl = bannerUrl;
		this.accountHint = accountHint;
		this.passwordHint = passwordHint;
	}

	public String getName() {
		return name;
	}

	public String getIconPath() {
		return iconPath;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public String getAccountHint() {
		return accountHint;
	}

	public String getPasswordHint() {
		return passwordHint;
	}
}
