/*
 * Sends one table-tracking operation to the order server as an XML document in an HTTP POST and
 * turns the XML replies into track headers, order items or print data. The task runs in AsyncTask
 * order: onPreExecute shows a spinner that cannot be cancelled, doInBackground builds the request
 * with getRequestContents from the given TrackHeader and the shared Track singleton's Ejf list,
 * posts it and keeps the body, and onPostExecute hands that body to the listener or shows an error
 * dialog. Callers then pass the body to one of the static parse methods, which share parseTrackTag
 * for reading track attributes.
 */
package com.quarera.phoenix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.net.util.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackRequest extends AsyncTask<TrackHeader, Void, StatusLine>
{
	/**
	 * Operation names sent as the method attribute. Each constant also carries a bill number;
	 * because enum constants are shared, a value stored with setBill stays on that constant for
	 * every later request until it is set again.
	 */
	public static enum Request {
		REGIST("regist"),
		LIST("list"),
		PICKUP("pickup"),
		STORE("store"),
		DISCARD("discard"),
		SUBTOTALBILL("subtotalbill"),
		SPLIT("split"),
		CLOSE("close"),
		TABLECHANGE("tablechange"),
		BILLCHANGE("billchange"),
		SUBTOTAL("subtotal"),
		KPRECALL("kprecall");
    	
		private int mBill;
    	
        private final String mMethod;
        
        private Request(String method)
        {
        	mMethod = method;
        }
        
        private String getMethod()
        {
            return mMethod;
        }
        
        public void setBill(int bill) {
        	mBill = bill;
        }
        
        public int getBill() {
        	return mBill;
        }
	}
	
	/**
	 * Listener with an empty default body, so callers override only onComplete; it receives the
	 * response body on success and null after an error dialog is acknowledged.
	 */
	public static class OnCompleteListener
	{
	    public void onComplete(String entity) {}
	}
	
	private final Context mContext;
	private final Request mRequest;
	private OnCompleteListener mOnCompleteListener;
	private ProgressDialog mDialog;
	/**
	 * Response body filled by doInBackground and read in onPostExecute; it stays null when the
	 * request failed before the body was read.
	 */
	private String mEntity;
	/**
	 * When false, store, subtotal-bill and close requests send printer="off" instead of the
	 * configured printer name.
	 */
	private boolean mPrintOn = true;
	
	TrackRequest(Context context, Request request)
	{
	    mOnCompleteListener = new OnCompleteListener();
		mContext = context;
		mRequest = request;
	}
	
	TrackRequest(Context context, Request request, boolean printOn)
	{
	    mOnCompleteListener = new OnCompleteListener();
		mContext = context;
		mRequest = request;
		mPrintOn = printOn;
	}
	
	/**
	 * A null listener is replaced by the no-op default, so mOnCompleteListener is never null when
	 * onPostExecute or the error dialog calls it.
	 */
	public void setOnCompleteListener(OnCompleteListener l)
	{
	    if (l == null) l = new OnCompleteListener();
	    mOnCompleteListener = l;
	}
	
	@Override
	protected void onPreExecute()
	{
		// The dialog is not cancellable, so the user cannot interact until onPostExecute dismisses
		// it.
		mDialog = new ProgressDialog(mContext);
		mDialog.setTitle(R.string.in_communication);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage(mContext.getResources().getString(R.string.wait_message));
		mDialog.setCancelable(false);
		mDialog.show();
	}
	
	@Override
	protected StatusLine doInBackground(TrackHeader... params)
	{
		StatusLine status = null;
		
		// A new client is created per call and its connection manager is shut down in the finally
		// block, so no connection outlives this request.
		HttpClient client = new DefaultHttpClient();
		
		HttpParams httpParams = client.getParams();
		// Connecting may take up to 5 seconds and each read may wait up to 10 seconds before an
		// IOException ends the attempt.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
		// The XML is sent as a URL-encoded form with the single field content, not as a raw XML
		// body.
		nameValuePair.add(new BasicNameValuePair("content", this.getRequestContents(params[0])));
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		String[] server = sp.getString("server", " ").split(":");
		
		try
		{
			HttpPost httpPost = new HttpPost("http://" + server[0] + "/phoenix");
			httpPost.setHeader("Content-Type", "text/xml");
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
			HttpResponse response = client.execute(httpPost);
			status = response.getStatusLine();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			response.getEntity().writeTo(bos);
			mEntity = bos.toString();
			LogUtil.d(this, mEntity);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		finally {
			client.getConnectionManager().shutdown();
		}
		
		return status;
	}

	@Override
	protected void onPostExecute(StatusLine status)
	{
		mDialog.dismiss();
		// A null status means no response was received; any code other than 200 counts as failure
		// even if a body arrived.
		if (status == null || status.getStatusCode() != HttpStatus.SC_OK)
		{
			this.showErrorDialog(status);
		}
		else
		{
			mOnCompleteListener.onComplete(this.mEntity);
		}
	}
	
	/**
	 * Builds the error text: without a status it uses the server-not-found string; otherwise it
	 * starts with the code followed by two spaces and then the reason phrase.
	 */
	private void showErrorDialog(final StatusLine status)
	{
		String message = mContext.getResources().getString(R.string.server_notfound);
		if (status != null)
		{
			Program prog = Program.getInstance();
			
			message = Integer.toString(status.getStatusCode()) + "  ";
			switch (status.getStatusCode())
			{
			// For these codes the reason phrase is split on commas: the first token is shown as
			// the message, and a second token is treated as a PLU code whose name, if known to
			// Program, is shown above the bracketed code.
			case 805:
			case 807:
				String reason = status.getReasonPhrase();
				StringTokenizer st = new StringTokenizer(reason, ",");
				message += st.nextToken();
				if (st.hasMoreTokens())
				{
					String code = st.nextToken();
					Plu plu = prog.getPlu(code);
					message += "\n\n   " + (plu != null ? plu.getName() + "\n   " : "") + "[" + code + "]";
				}
				break;
			
			default:
				message += status.getReasonPhrase();
				break;
			}
		}
		
		new AlertDialog.Builder(mContext)
        .setTitle(R.string.in_communication)
        .setMessage(message)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setCancelable(false)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The listener is still called, with null, so callers can tell failure apart from
                // success and clean up.
                mOnCompleteListener.onComplete(null);
            }
        })
        .setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Returning true consumes the Search and Back keys, so the dialog can only be
                // closed with the OK button.
                return (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode);
            }
        })
        .create()
        .show();
	}
	
	/**
	 * Builds the request document: a request element with method, clerk, lowercased device MAC id
	 * and an optional bill, then a track child whose shape depends on the operation.
	 */
	private String getRequestContents(final TrackHeader trackheader)
	{
		String macAddress = ApplicationProxy.getMacAddress();
		if (macAddress != null) {
			macAddress = macAddress.toLowerCase();
		}
		
		Track track = Track.getInstance();
		List<Ejf> list = track.getEjfList();
		StringBuilder request = new StringBuilder();
		
		request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		request.append(String.format("<request method=\"%s\" clerk=\"%d\" id=\"%s\"",
    			mRequest.getMethod(), track.getClerk(), macAddress));
		
		// The bill attribute is written only for a positive bill stored on the Request constant
		// through setBill.
		if (mRequest.getBill() > 0) {
			request.append(" bill=\"" + mRequest.getBill() +"\"");
		}
		
		switch (mRequest)
		{
		case CLOSE:
		case SUBTOTALBILL:
		case STORE:
			// An empty printer name omits the attribute entirely, while disabled printing sends
			// the literal "off".
			String printer = (mPrintOn ? PrintManage.getName(): "off");
			if (printer.length() > 0) {
				request.append(String.format(" printer=\"%s\"", printer));
			}
			break;
		case PICKUP:
			// A busy track is requested with force="true" so that the pickup is asked for even
			// while the track is marked busy.
			if (trackheader.isBusy()) {
				request.append(" force=\"true\"");
			}
			break;
		}
		
		request.append(">\n");
		
		switch (mRequest)
		{
        // Every Ejf is marked discarded first, and then the case falls through so that DISCARD
        // sends the full track body exactly like STORE.
        case DISCARD:
            for (Ejf ejf : list) {
                ejf.discard();
            }
		case CLOSE:
		case SUBTOTALBILL:
		case STORE:
		case SPLIT:
		    request.append("<track id=\"" + trackheader.getId() + "\" ");
			request.append("bill=\"" + trackheader.getBill() + "\" ");
			request.append("table=\"" + trackheader.getTable() + "\" ");
			request.append("person=\"" + trackheader.getPerson() + "\" ");
			request.append("location=\"" + trackheader.getLocation() + "\" ");
			request.append("name=\"" + escapeXml(trackheader.getName()) + "\" ");
			// The destination attribute is added only on CLOSE, when the system option
			// only_one_destination is "1" and the header has a positive destination.
			if (mRequest == Request.CLOSE
					&& "1".equals(Program.getInstance().getSystemOption().get("only_one_destination"))
					&& trackheader.getDestination() > 0) {
				request.append("destination=\"" + trackheader.getDestination() + "\" ");
			}
			request.append(">\n");
			
			// Each Ejf serialises itself, so the track body holds whatever toXml produces for
			// every entry of the shared list.
			for (Ejf ejf : list) {
				request.append(ejf.toXml());
			}
			
			request.append("</track>\n");
			break;
		case PICKUP:
		case TABLECHANGE:
		case BILLCHANGE:
			// These operations identify the track by id, table and bill only and send no items.
			request.append(String.format("<track id=\"%d\" table=\"%d\" bill=\"%d\"/>\n",
					trackheader.getId(), trackheader.getTable(), trackheader.getBill()));
			break;
        case SUBTOTAL:
            request.append("<track id=\"" + trackheader.getId() + "\" ");
            request.append("destination=\"" + trackheader.getDestination() + "\"/>\n");
            break;
        case KPRECALL:
            request.append("<track id=\"" + trackheader.getId() + "\" ");
            request.append("category=\"" + track.getKpRecallCategory() + "\"/>\n");
            break;
		// LIST sends no track id; the server is asked for tracks by table and bill.
		case LIST:
			request.append(String.format("<track table=\"%d\" bill=\"%d\"/>\n",
					trackheader.getTable(), trackheader.getBill()));
			break;
		}
		
		request.append("</request>");
		
		LogUtil.d(this, request.toString());
		
		return request.toString();
	}
	
	/**
	 * Returns every track element as a header, skipping those with both table and bill zero. A
	 * null response gives an empty list, and any parse error clears the list so that callers never
	 * see partial results.
	 */
	public static List<TrackHeader> parseListResponse(final String response)
	{
		List<TrackHeader> list = new ArrayList<TrackHeader>();
		
		if (response != null)
		{
			XmlPullParser parser = Xml.newPullParser();
			TrackHeader trackheader = null;
			
			try
			{
				parser.setInput(new ByteArrayInputStream(response.getBytes()), "UTF-8");
				int eventType = parser.getEventType();
				
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					switch (eventType)
					{
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("track"))
						{
							trackheader = new TrackHeader();
							parseTrackTag(parser, trackheader);
						}
						break;
					
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("track"))
						{
							// Attributes are read on the start tag, and the header is kept only on
							// the end tag, so a track with table 0 and bill 0 is dropped.
							if (trackheader.getTable() != 0 || trackheader.getBill() != 0) {
								list.add(trackheader);
							}
						}
						break;
					}
					eventType = parser.next();
				}
				
				// When the option track_system is "1", tracks are ordered by table and then by
				// time; e.g. tables 5 and 3 give 5 - 3 = 2, so table 3 comes first. Equal tables
				// are compared by date in milliseconds, with a missing date counting as 0 so that
				// it sorts first.
				if ("1".equals(Program.getInstance().getSystemOption().get("track_system")))
				{
					Collections.sort(list, new Comparator<TrackHeader>()
					{
						public int compare(TrackHeader th0, TrackHeader th1)
						{
							return (th0.getTable() != th1.getTable() ?
									th0.getTable() - th1.getTable() :
									Long.compare(th0.getDate() != null ? th0.getDate().getTime() : 0,
											th1.getDate() != null ? th1.getDate().getTime() : 0));
						}
					});
				} else {
					// Otherwise tracks are ordered only by bill number, ascending.
					Collections.sort(list, new Comparator<TrackHeader>()
					{
						public int compare(TrackHeader th0, TrackHeader th1)
						{
							return th0.getBill() - th1.getBill();
						}
					});
				}
			}
			catch (XmlPullParserException e) {
				e.printStackTrace();
				list.clear();
			}
			catch (IOException e) {
				e.printStackTrace();
				list.clear();
			}
		}
		
		return list;
	}
	
	/**
	 * Returns a header built from the first track element and stops reading; it is null if there
	 * is no track element or parsing fails first.
	 */
	public static TrackHeader parseTableChangeResponse(final String response)
	{
		XmlPullParser parser = Xml.newPullParser();
		TrackHeader trackHeader = null;
		
		try
		{
			parser.setInput(new ByteArrayInputStream(response.getBytes()), "UTF-8");
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("track"))
					{
						trackHeader = new TrackHeader();
						parseTrackTag(parser, trackHeader);
						return trackHeader;
					}
					break;
				}
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return trackHeader;
	}
	
	/**
	 * Bill-change replies have the same shape as table-change replies, so the same parser is
	 * reused.
	 */
	public static TrackHeader parseBillChangeResponse(final String response)
	{
		return parseTableChangeResponse(response);
	}
	
	/**
	 * Copies only the attributes that are present, leaving header defaults in place for missing
	 * ones; a non-numeric value throws NumberFormatException to the caller. The name is always
	 * set, even to null.
	 */
	private static void parseTrackTag(XmlPullParser parser, final TrackHeader trackheader)
	{
		String value;
		
		value = parser.getAttributeValue(null, "id");
		if (value != null) trackheader.setId(Long.parseLong(value));
		value = parser.getAttributeValue(null, "table");
		if (value != null) trackheader.setTable(Integer.parseInt(value));
		value = parser.getAttributeValue(null, "bill");
		if (value != null) trackheader.setBill(Integer.parseInt(value));
		value = parser.getAttributeValue(null, "clerk");
		if (value != null) trackheader.setClerk(Integer.parseInt(value));
		value = parser.getAttributeValue(null, "person");
		if (value != null) trackheader.setPerson(Integer.parseInt(value));
		value = parser.getAttributeValue(null, "location");
		if (value != null) trackheader.setLocation(Integer.parseInt(value));
		value = parser.getAttributeValue(null, "subtotal");
		if (value != null) trackheader.setSubtotal(Integer.parseInt(value));
		value = parser.getAttributeValue(null, "time");
		if (value != null)
		{
			Date d = new Date();
			// The time attribute is in seconds; e.g. 1000 becomes 1,000,000 milliseconds.
			long msec = Long.parseLong(value) * 1000;
			// AX systems: shift the time by the local timezone offset
			if (Program.getInstance().getSysName().startsWith("AX"))
			{
			    // getTimezoneOffset is in minutes, so an offset of -540 adds -540 × 60 × 1000 =
			    // -32,400,000 milliseconds.
			    msec += (d.getTimezoneOffset() * 60 * 1000);
			}
			d.setTime(msec);
			trackheader.setDate(d);
		}
		value = parser.getAttributeValue(null, "busy");
		// Boolean.valueOf treats only "true", in any letter case, as true; any other value leaves
		// the flag unset.
		if (value != null && Boolean.valueOf(value))
		{
			trackheader.setBusy();
		}
		value = parser.getAttributeValue(null, "onlyOneSubtotalBill");
		if (value != null && Boolean.valueOf(value))
		{
			trackheader.setDisableSubtotalBill(true);
		}
		value = parser.getAttributeValue(null, "name");
		trackheader.setName(value);
	}
	
	/**
	 * Turns a pickup reply into the Ejf list: track attributes are copied into th when th is
	 * given, and plu, instruction, handwrite, seat and destination elements become entries.
	 * Top-level items, seats and destinations go into the returned list, and condiments, course
	 * items, linked items, instructions and handwriting are nested under earlier items. Returns
	 * null if the XML cannot be parsed.
	 */
	public static List<Ejf> parsePickupResponse(final String response, final TrackHeader th)
	{
		XmlPullParser parser = Xml.newPullParser();
		Program prog = Program.getInstance();
		List<Ejf> list = new ArrayList<Ejf>();
		// Most recently completed item; the next condiment, course, linked item, instruction or
		// handwriting is attached relative to it.
		EjfPlu parent = null;
		EjfPlu ejfPlu = null;
		EjfInstruction ejfInst = null;
		EjfHandwrite ejfInstBmp = null;
		EjfSeat ejfSeat = null;
		EjfDestination ejfDest = null;
		
		try
		{
			parser.setInput(new ByteArrayInputStream(response.getBytes()), "UTF-8");
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// Reset for each event so that the id is read only from the start tag that just
				// created an entry.
				Ejf ejf = null;
				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("track"))
					{
						if (th != null)
						{
							parseTrackTag(parser, th);
						}
					}
					else
					if (parser.getName().equals("plu"))
					{
						ejfPlu = new EjfPlu();
						ejf = ejfPlu;
					}
					else
					if (parser.getName().equals("instruction"))
					{
						ejfInst = new EjfInstruction();
						ejf = ejfInst;
					}
					else
					if (parser.getName().equals("handwrite"))
					{
						ejfInstBmp = new EjfHandwrite();
						ejf = ejfInstBmp;
					}
					else
					if (parser.getName().equals("seat"))
					{
						ejfSeat = new EjfSeat();
						ejf = ejfSeat;
					}
					else
					if (parser.getName().equals("destination"))
					{
						ejfDest = new EjfDestination();
						ejf = ejfDest;
					}
					
					// Item attributes are read on the start tag, before the text that names the
					// PLU.
					if (parser.getName().equals("plu"))
					{
						String value;
						
						value = parser.getAttributeValue(null, "quantity");
						if (value != null) ejfPlu.setQuantity(Integer.parseInt(value));
						value = parser.getAttributeValue(null, "price");
						if (value != null) ejfPlu.setPrice(Integer.parseInt(value));
						value = parser.getAttributeValue(null, "category");
						if (value != null) ejfPlu.setCategory(Integer.parseInt(value));
						value = parser.getAttributeValue(null, "condiment");
						if (value != null) ejfPlu.setCondiment(Boolean.parseBoolean(value));
						value = parser.getAttributeValue(null, "condimentGroup");
						if (value != null) ejfPlu.setCondimentGroup(Integer.parseInt(value));
						value = parser.getAttributeValue(null, "course");
						if (value != null) ejfPlu.setCourse(Integer.parseInt(value));
						value = parser.getAttributeValue(null, "modifier");
						if (value != null) ejfPlu.setModifier(Integer.parseInt(value));
						value = parser.getAttributeValue(null, "seat");
						if (value != null) ejfPlu.setSeat(Integer.parseInt(value));
						value = parser.getAttributeValue(null, "complimentary");
						if (value != null && Boolean.parseBoolean(value)) ejfPlu.setComplimentary();
						value = parser.getAttributeValue(null, "kprecall");
						if (value != null)
						{
							// A kprecall value of "valid" marks the item recallable and "sent"
							// marks it already recalled; any other value clears both.
							ejfPlu.setKpRecall(value.equals("valid"));
							ejfPlu.setSentKpRecall(value.equals("sent"));
						}
						value = parser.getAttributeValue(null, "linkPlu");
						
						// Only the presence of linkPlu matters here; the group is set to 1 as a
						// marker and replaced by the root item's group when the element ends.
						if (value != null) ejfPlu.setLinkPluGroup(1);
					}
					
					if (ejf != null)
					{
						String value;
						
						value = parser.getAttributeValue(null, "id");
						if (value != null) ejf.setId(Long.parseLong(value));
					}
					break;
				
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("plu"))
					{
						if (ejfPlu != null)
						{
							// A condiment attaches to the last item; if that item is itself a
							// condiment, its parent is used instead, so several condiments in a
							// row all hang under the same main item.
							if (ejfPlu.isCondiment() || ejfPlu.getCondimentGroup() > 0)
							{
								if (parent.isCondiment() || parent.getCondimentGroup() > 0) {
									parent = (EjfPlu)parent.getParent();
								}
								parent.addChild(ejfPlu);
							}
							else
							if (ejfPlu.getCourse() > 0)
							{
								// Course and linked items climb to the root of the last item's
								// tree and attach there, so they always sit one level below a
								// top-level item.
								while (parent.getParent() != null) {
									parent = (EjfPlu)parent.getParent();
								}
								parent.addChild(ejfPlu);
							}
							else
							if (ejfPlu.getLinkPluGroup() > 0)
							{
								while (parent.getParent() != null) {
									parent = (EjfPlu)parent.getParent();
								}
								ejfPlu.setLinkPluGroup(parent.getPlu().getLinkPluGroup());
								parent.addChild(ejfPlu);
							}
							else
							{
								list.add(ejfPlu);
							}
							
							// The finished item becomes the new parent, so following children are
							// placed relative to it.
							parent = ejfPlu;
							ejfPlu = null;
						}
					}
					else
					if (parser.getName().equals("instruction"))
					{
						// Instructions and handwriting are kept only when an earlier item exists
						// to own them, otherwise they are dropped.
						if (parent != null && ejfInst != null)
						{
							parent.addChild(ejfInst);
						}
						ejfInst = null;
					}
					else
					if (parser.getName().equals("handwrite"))
					{
						if (parent != null && ejfInstBmp != null)
						{
							parent.addChild(ejfInstBmp);
						}
						ejfInstBmp = null;
					}
					else
					if (parser.getName().equals("seat"))
					{
						if (ejfSeat != null)
						{
							list.add(ejfSeat);
							ejfSeat = null;
						}
					}
					else
					if (parser.getName().equals("destination"))
					{
						if (ejfDest != null)
						{
							list.add(ejfDest);
							ejfDest = null;
						}
					}
					break;
				
				case XmlPullParser.TEXT:
					if (ejfPlu != null)
					{
						// The element text is the PLU code; an unknown code nulls ejfPlu, so its
						// end tag adds nothing and the item is dropped.
						Plu plu = prog.getPlu(parser.getText());
						if (plu == null) {
							ejfPlu = null;
						} else {
							ejfPlu.setPlu(plu);
						}
					}
					else
					if (ejfInst != null)
					{
						ejfInst.setText(parser.getText());
					}
					else
					if (ejfInstBmp != null)
					{
						ejfInstBmp.setBitmap(parser.getText());
					}
					else
					if (ejfSeat != null)
					{
						ejfSeat.setNumber(Integer.parseInt(parser.getText()));
					}
					else
					if (ejfDest != null)
					{
						int dest = Integer.parseInt(parser.getText());
						// The text is a 1-based index into the destination list; e.g. "2" selects
						// get(1), while 0 or any value above the list size drops the entry.
						if (dest < 1 || dest > prog.getDestinationList().size()) {
							ejfDest = null;
						} else {
							ejfDest.setDestination(prog.getDestinationList().get(dest - 1));
						}
					}
					break;
				}
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return list;
	}
	
	/**
	 * Returns the Base64 text of the last print element decoded with ISO-8859-1, which maps each
	 * byte to one character so the raw bytes survive; it is null if there is no print element or
	 * parsing fails.
	 */
	public static String parsePrintResponse(final String response)
	{
		XmlPullParser parser = Xml.newPullParser();
		String printData = null;
		
		try
		{
			parser.setInput(new ByteArrayInputStream(response.getBytes()), "UTF-8");
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("print"))
					{
						byte b[] = Base64.decodeBase64(parser.nextText());
						printData = new String(b, "ISO-8859-1");
					}
					break;
				}
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return printData;
	}
	
    /**
     * The & replacement must run first, otherwise the entities added later would be escaped again;
     * e.g. "<" would become "&lt;" and then "&amp;lt;".
     */
    public static String escapeXml(String s)
    {
        return s.replaceAll("&",  "&amp;")
                .replaceAll("<",  "&lt;")
                .replaceAll(">",  "&gt;")
                .replaceAll("'", "&apos;")
                .replaceAll("\"", "&quot;");
    }
}
