/*
 * Item holding a button type, 1 for add or 2 for delete, fixed at construction.
 */
package com.android.launcher.bean;

public class EditModeBtnInfo extends ItemInfo {
	public final static int BUTTON_TYPE_ADD = 1, BUTTON_TYPE_DELETE = 2;

	public int buttonType;

	public EditModeBtnInfo(int buttonType) {
		this.buttonType = buttonType;
	}
}
