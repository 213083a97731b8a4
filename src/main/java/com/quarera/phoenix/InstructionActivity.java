/*
 * Lets the user pick or type a short text instruction and attaches it to the EjfPlu reached
 * through Track. The Track argument is either that EjfPlu, meaning a new instruction is added, or
 * an existing EjfInstruction whose parent is the EjfPlu, meaning its text is edited. onCreate
 * fills a list with the instruction texts allowed for the item, and tapping one copies it into the
 * edit box. onClickOk writes the trimmed box text back and reports the outcome through the
 * activity result.
 */
package com.quarera.phoenix;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class InstructionActivity extends Activity {
	private EjfPlu mParent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.d(this, "onCreate");
		super.onCreate(savedInstanceState);
		
		// A recreated instance closes at once instead of rebuilding.
		if (savedInstanceState != null) {
			finish();
		} else {
			final Program prog = Program.getInstance();
			Track track = Track.getInstance();
			List<Clerk> clerkList = prog.getClerkList();
			// Track's clerk number is 1-based, so clerk 1 is the first list entry.
			Clerk clerk = clerkList.get(track.getClerk() - 1);
			setTitle(clerk.getName());
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			setContentView(R.layout.cooking_instruction);
			
			Ejf arg = track.getArgument();
			
			if (arg instanceof EjfInstruction) {
				mParent = (EjfPlu)arg.getParent();
			} else {
				mParent = (EjfPlu)arg;
			}
			
			TextView tv = (TextView)findViewById(R.id.title);
			tv.setText(mParent.getTitle(this));
			
			EditText et = (EditText)findViewById(R.id.inst_edit);
			// Typed text is capped at 20 characters.
			InputFilter[] filter = { new InputFilter.LengthFilter(20) };
			et.setFilters(filter);
			
			if (arg instanceof EjfInstruction) {
				et.setText(((EjfInstruction)arg).getText());
			}
			
			int instGroup = mParent.getPlu().getInstructionGroup();
			List<String> ilist = prog.getInstructionList();
			
			// A group number of 0 or less offers every instruction. A positive number selects a
			// 1-based group whose entries are 1-based indices into the full list, so entry 3 picks
			// the third instruction.
			if (instGroup > 0) {
				List<String> list = new ArrayList<String>();
				
				InstructionGroup ig = prog.getInstructionGroupList().get(instGroup - 1);
				
				for (int i : ig.getInstructionList()) {
					list.add(ilist.get(i - 1));
				}
				
				ilist = list;
			}
			
			final List<String> instList = new ArrayList<String>();
			
			// Blank or whitespace-only texts are left out, and the click listener indexes this
			// filtered list.
			for (String s : ilist) {
				if (s.trim().length() > 0) {
					instList.add(s);
				}
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, instList);
			ListView lv = (ListView)findViewById(R.id.inst_list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					EditText et = (EditText)findViewById(R.id.inst_edit);
					String s = instList.get(position);
					et.setText(s);
					// Puts the cursor after the copied text.
					et.setSelection(s.length());
				}
			});
		}
	}
	
	public void onClickOk(View view) {
		EditText et = (EditText)findViewById(R.id.inst_edit);
		String s = et.getText().toString().trim();
		
		// A box that is empty after trimming changes nothing and reports RESULT_CANCELED.
		if (s.length() > 0) {
			Ejf arg = Track.getInstance().getArgument();
			
			if (arg instanceof EjfInstruction) {
				((EjfInstruction)arg).setText(s);
			} else {
				mParent.addChild(new EjfInstruction(s));
			}
			
			setResult(Activity.RESULT_OK);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		
		finish();
	}
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
}
