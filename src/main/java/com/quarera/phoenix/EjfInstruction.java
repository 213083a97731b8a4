/*
 * Holds free-text instruction as an Ejf entry, rendered as an XML-escaped instruction element and
 * shown with the text as its title.
 */
package com.quarera.phoenix;

import android.content.Context;

public class EjfInstruction extends Ejf {
	private static final long serialVersionUID = -5193885172074984947L;
	
	private String mText = "";

	public EjfInstruction()
	{
	}
	
	public EjfInstruction(String text)
	{
		setText(text);
	}
	
	public void setText(String text)
	{
		// Null is stored as an empty string, so getText and toXml never see null.
		mText = (text == null) ? "" : text;
	}
	
	public String getText()
	{
		return mText;
	}
	
	@Override
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("<instruction id=\"%d\"", getId()));
		// A deleted entry produces nothing unless already stored, in which case it carries
		// delete="true".
		if (isDeleted()) {
			if (!isStored()) {
				return "";
			} else {
				sb.append(" delete=\"true\"");
			}
		}
		sb.append(">" + TrackRequest.escapeXml(getText()) + "</instruction>\n");
		return sb.toString();
	}

	@Override
	public String getTitle(Context context) {
		return getText();
	}

	@Override
	public String getSubtitle(Context context) {
		return context.getString(R.string.cooking_instruction);
	}
	
	@Override
	public Ejf duplicate()
	{
		EjfInstruction ejf = null;
		// Deleted entries duplicate to null; otherwise only the text is copied.
		if (!isDeleted()) {
			ejf = new EjfInstruction();
			ejf.mText = mText;
		}
		return ejf;
	}
}
