/*
 * Runs the payment screen that closes the current order, letting the clerk split the subtotal
 * across up to three payment media and showing the change or shortfall live. onCreate copies the
 * Track header into mHeader, fills the media spinners and the optional destination spinner, then
 * every amount edit or media pick recomputes change through getChange and redrawChange. Picking
 * another destination asks the server for a new subtotal on a copy of the header and applies it
 * only if the reply parses. OK first picks a printer, then appends the payments to the Track's
 * journal list and sends the close request, finishing on success or undoing the appended payments
 * on failure.
 */
package com.quarera.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaCloseActivity extends Activity {
	/**
	 * Rows are parallel across these three arrays: row i pairs a media spinner, its amount field
	 * and its entered amount, which is kept in that medium's own currency units and converted with
	 * toLocalCurrency only when change is computed.
	 */
	private Spinner mSpinner[] = new Spinner[3];
	private EditText mEditText[] = new EditText[3];
	private int[] mAmount = new int[3];
	/**
	 * Working copy of the order header; destination changes rewrite it without touching the
	 * Track's own header.
	 */
	private TrackHeader mHeader;
	private SharedPreferences mPref;
	private AlertDialog mDialog;
	/**
	 * Parallel to the destination spinner's adapter, so a spinner position indexes straight into
	 * this list.
	 */
	private List<Destination> mDestinationList = new ArrayList<Destination>();

	@Override
	public void onCreate(Bundle savedInstanceState){
		LogUtil.d(this, "onCreate");
		super.onCreate(savedInstanceState);
		// A recreated activity is closed rather than restored, so the screen is only ever built
		// from the live Track state.
		if(savedInstanceState != null){
			finish();
			return;
		}
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		Program prog = Program.getInstance();
		Track track = Track.getInstance();
		track.getHeader().setDestination(track.getDestination());
		mHeader = new TrackHeader();
		mHeader.copyFrom(track.getHeader());
		setContentView(R.layout.media_close);
		// Clerk numbers are used as 1-based here, so clerk 1 maps to list index 0.
		setTitle(prog.getClerkList().get(track.getClerk() - 1).getName());
		mSpinner[0] = (Spinner)findViewById(R.id.media1);
		mSpinner[1] = (Spinner)findViewById(R.id.media2);
		mSpinner[2] = (Spinner)findViewById(R.id.media3);
		mEditText[0] = (EditText)findViewById(R.id.amount1);
		mEditText[1] = (EditText)findViewById(R.id.amount2);
		mEditText[2] = (EditText)findViewById(R.id.amount3);
		for(int i = 0; i < mSpinner.length; i++){
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			for(Media m: prog.getMediaList())
				adapter.add(m.getName());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner[i].setAdapter(adapter);
			mSpinner[i].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
					for(int i = 0; i < mSpinner.length; i++){
						if(mSpinner[i] != parent)
							continue;
						Media media = getMedia(position);
						// Changing a row's medium clears that row; only row 0 is prefilled with
						// the rounded subtotal, and only while its field is still empty, so the
						// prefill happens once and a later media change leaves row 0 at zero.
						mAmount[i] = 0;
						if(i == 0 && mEditText[0].getText().length() == 0)
							mAmount[0] = media.rounding(mHeader.getSubtotal());
						mEditText[i].setText(media.getFormattedCurrency(mAmount[i]));
						redrawChange();
						SharedPreferences.Editor ed = mPref.edit();
						// The chosen position is saved per row as "media0".."media2" and restored
						// below, defaulting to position i so the three rows start on different
						// media.
						ed.putInt("media" + i, position);
						ed.commit();
						break;
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent){
				}
			});
			mSpinner[i].setSelection(mPref.getInt("media" + i, i));
		}
		ToggleButton tb = (ToggleButton)findViewById(R.id.receipt);
		String rp = mPref.getString("receipt_print", "switch");
		// "switch" binds the toggle to the saved preference; "on" and "off" hide it and force the
		// preference; any other value leaves the toggle visible but unbound.
		switch(rp){
		case "switch":
			tb.setChecked(mPref.getBoolean("receipt", true));
			tb.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked){
					setReceipt(checked);
				}
			});
			break;
		case "on":
			tb.setVisibility(View.INVISIBLE);
			setReceipt(true);
			break;
		case "off":
			tb.setVisibility(View.INVISIBLE);
			setReceipt(false);
			break;
		}
		EditText et = (EditText)findViewById(R.id.subtotal);
		et.setText(getMedia(0).getFormattedCurrency(mHeader.getSubtotal()));
		setDestinationSpinner();
		redrawChange();
	}
	private boolean isReceiptOn(){
		return mPref.getBoolean("receipt", true);
	}
	private void setReceipt(boolean on){
		SharedPreferences.Editor ed = mPref.edit();
		ed.putBoolean("receipt", on);
		ed.commit();
	}
	/**
	 * Returns null when the position is past the end of the media list.
	 */
	private Media getMedia(int location){
		Media media = null;
		List<Media> list = Program.getInstance().getMediaList();
		if(location < list.size())
			media = list.get(location);
		return media;
	}
	// Each medium first settles the remaining balance in its own currency; the excess becomes change.
	private int getChange(){
		// Example with a medium that converts 1:1 and rounds to the same value: subtotal 1000 and
		// row 0 holding 1500 gives rest 1000, amount 500, change 0 then -500, so 500 is returned
		// as change; row 0 holding 600 fails the rest test, leaves change at 400 and returns -400,
		// a shortfall.
		int change = mHeader.getSubtotal();
		for(int i = 0; i < mAmount.length; i++){
			Media media = getMedia(mSpinner[i].getSelectedItemPosition());
			int amount = mAmount[i];
			if(change > 0){
				int rest = media.rounding(media.toForeignCurrency(change));
				if(amount >= rest){
					amount -= rest;
					change = 0;
				}
			}
			change -= media.toLocalCurrency(amount);
		}
		return -change;
	}
	private void redrawChange(){
		int change = getChange();
		EditText et = (EditText)findViewById(R.id.change);
		// A negative value is a shortfall, drawn in red, and it also keeps OK disabled below.
		et.setTextColor(change < 0 ? Color.RED : Color.WHITE);
		et.setText(getMedia(0).getFormattedCurrency(change));
		Button btn = (Button)findViewById(R.id.media_ok);
		boolean en = (change >= 0);
		// With the "compulsory_before_close" option set to "1", OK also needs a nonzero
		// destination on the header.
		if(en && "1".equals(Program.getInstance().getSystemOption().get("compulsory_before_close")))
			en = (mHeader.getDestination() != 0);
		btn.setEnabled(en);
	}
	public void onClickAmount(View view){
		// The field stays disabled while its dialog is open so a second tap cannot open another;
		// both OK and cancel enable it again.
		view.setEnabled(false);
		int n;
		for(n = 0; n < mEditText.length; n++){
			if(mEditText[n] == view)
				break;
		}
		final int row = n;
		final EditText et = new EditText(this);
		final Media media = getMedia(mSpinner[n].getSelectedItemPosition());
		// Nine digits cap input at 999,999,999, below the int maximum, so Integer.valueOf cannot
		// overflow.
		InputFilter[] filter = {new InputFilter.LengthFilter(9)};
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setFilters(filter);
		et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		int change = getChange();
		// An empty row facing a shortfall is offered the missing amount converted into its medium
		// and rounded; otherwise the dialog shows the row's current amount.
		if(change < 0 && mAmount[n] == 0){
			int foreignAmount = media.toForeignCurrency(-change);
			et.setText(Integer.toString(media.rounding(foreignAmount)));
		}else
			et.setText(Integer.toString(mAmount[row]));
		et.selectAll();
		et.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean focus){
				// mDialog is read here because the focus callback runs after the dialog has been
				// created and assigned.
				if(focus)
					MediaCloseActivity.this.mDialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		mDialog = new AlertDialog.Builder(this)
			.setTitle((String)mSpinner[n].getSelectedItem())
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
					String s = et.getText().toString();
					int input = (s.length() > 0 ? Integer.valueOf(s): 0);
					mAmount[row] = media.rounding(input);
					mEditText[row].setText(media.getFormattedCurrency(mAmount[row]));
					redrawChange();
					mEditText[row].setEnabled(true);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog){
					mEditText[row].setEnabled(true);
				}
			})
			.create();
		mDialog.setView(et, 10, 10, 10, 10);
		mDialog.show();
	}
	private void setDestinationSpinner(){
		Program prog = Program.getInstance();
		LinearLayout layout = (LinearLayout)findViewById(R.id.destination_layout);
		// The destination picker is shown only when "only_one_destination" is "1", and hidden as
		// well when no destination qualifies.
		if(!"1".equals(prog.getSystemOption().get("only_one_destination")))
			layout.setVisibility(View.GONE);
		else{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			List<Destination> dl = Program.getInstance().getDestinationList();
			int cur = Track.getInstance().getDestination();
			mDestinationList.clear();
			for(Destination d: dl){
				// Disabled destinations are left out unless one is the order's current
				// destination, so the current choice can still be displayed.
				if(d.isEnabled() || d.getNumber() == cur){
					mDestinationList.add(d);
					adapter.add(d.getName());
				}
			}
			if(mDestinationList.size() == 0)
				layout.setVisibility(View.GONE);
			else{
				// An order without a destination gets a dashed placeholder at position 0, keeping
				// both lists aligned.
				if(mHeader.getDestination() == 0){
					mDestinationList.add(0, new Destination());
					adapter.insert("---------", 0);
				}
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				Spinner spinner = (Spinner)findViewById(R.id.destination);
				spinner.setPrompt(getString(R.string.destination));
				spinner.setAdapter(adapter);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
						changeDestination(mDestinationList.get(position).getNumber());
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent){
					}
				});
				for(int i = 0; i < mDestinationList.size(); i++){
					if(mDestinationList.get(i).getNumber() == cur){
						spinner.setSelection(i);
						break;
					}
				}
			}
		}
	}
	public void onClickOk(final View view){
		// The button is re-enabled on every failure path, either printer selection or the close
		// request.
		view.setEnabled(false);
		Printer.OnResultListener l = new Printer.OnResultListener(){
			@Override
			public void onResult(boolean success){
				if(!success)
					view.setEnabled(true);
				else{
					List<Ejf> ejflist = Track.getInstance().getEjfList();
					Media media = null;
					for(int i = 0; i < mSpinner.length; i++){
						if(mAmount[i] > 0){
							media = getMedia(mSpinner[i].getSelectedItemPosition());
							ejflist.add(new EjfMedia(media, mAmount[i]));
						}
					}
					// With no positive amount, row 0's medium is still recorded with its amount,
					// so the journal always carries at least one payment entry.
					if(media == null){
						media = getMedia(mSpinner[0].getSelectedItemPosition());
						ejflist.add(new EjfMedia(media, mAmount[0]));
					}
					TrackRequest ts = new TrackRequest(MediaCloseActivity.this, TrackRequest.Request.CLOSE, isReceiptOn());
					ts.setOnCompleteListener(new TrackRequest.OnCompleteListener(){
						@Override
						public void onComplete(String response){
							if(response == null){
								// Removing the payment entries on failure keeps a retry from
								// appending them a second time.
								Iterator<Ejf> it = Track.getInstance().getEjfList().iterator();
								while(it.hasNext()){
									if(it.next() instanceof EjfMedia)
										it.remove();
								}
								view.setEnabled(true);
							}else{
								String s = TrackRequest.parsePrintResponse(response);
								PrintManage.print(s);
								// The Track is cleared only after a successful close, and the
								// screen then ends.
								Track.getInstance().clear();
								finish();
							}
						}
					});
					ts.execute(mHeader);
				}
			}
		};
		if(isReceiptOn())
			PrintManage.selectPrinter(this, true, l);
		else
			PrintManage.selectPrinter(l);
	}
	private void changeDestination(int d){
		// The early return also absorbs the spinner reset made when a destination change fails, so
		// that reset sends no further request.
		if(mHeader.getDestination() == d)
			return;
		// Returning to the Track's own destination reuses its header with no server round trip.
		if(Track.getInstance().getDestination() == d)
			changeHeader(Track.getInstance().getHeader());
		else{
			// The request works on a copy so mHeader stays unchanged unless the subtotal reply
			// parses.
			final TrackHeader th = new TrackHeader(mHeader);
			th.setDestination(d);
			TrackRequest tr = new TrackRequest(this, TrackRequest.Request.SUBTOTAL);
			tr.setOnCompleteListener(new TrackRequest.OnCompleteListener(){
				@Override
				public void onComplete(String response){
					if(response != null){
						List<Ejf> el = TrackRequest.parsePickupResponse(response, th);
						if(el != null){
							changeHeader(th);
							return;
						}
					}
					// On a missing or unparsable reply the spinner is moved back to the position
					// of the destination still held in mHeader.
					for(int i = 0; i < mDestinationList.size(); i++){
						if(mDestinationList.get(i).getNumber() == mHeader.getDestination()){
							Spinner spinner = (Spinner)findViewById(R.id.destination);
							spinner.setSelection(i);
							break;
						}
					}
				}
			});
			tr.execute(th);
		}
	}
	private void changeHeader(TrackHeader th){
		// Every row is reset because the old amounts were entered against the previous subtotal;
		// row 0 again gets the rounded new subtotal.
		mHeader.copyFrom(th);
		EditText et = (EditText)findViewById(R.id.subtotal);
		et.setText(getMedia(0).getFormattedCurrency(mHeader.getSubtotal()));
		for(int i = 0; i < mSpinner.length; i++){
			Media media = getMedia(mSpinner[i].getSelectedItemPosition());
			mAmount[i] = 0;
			if(i == 0)
				mAmount[i] = media.rounding(mHeader.getSubtotal());
			mEditText[i].setText(media.getFormattedCurrency(mAmount[i]));
		}
		redrawChange();
	}
}
