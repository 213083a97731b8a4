/*
 * Holds one shared copy of a loaded terminal program: PLU items, clerks, groups, set menus, media,
 * options, locations and a three-level button layout. parseProgram rebuilds all of it from an XML
 * program document, parseConfig appends enabled printers from a second XML document, and save and
 * load keep the whole object in an app-private file through Java serialization. The XML walk keeps
 * a "current" object per section (PLU, set menu, media, group, location, security), and later
 * child tags change that object, so children must follow their parent element. Cross-references
 * are resolved as they are read: lookups by PLU code and layout lookups by page number only find
 * entries that were parsed earlier in the document. Because parseProgram begins with clear(),
 * which also empties the printer list, parseConfig must run after parseProgram.
 */
package com.quarera.phoenix;

import android.content.Context;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serializable singleton whose collections are final and changed in place; every getter returns
 * the live collection, so callers share and can change this state directly.
 */
public class Program implements Serializable
{
	/**
	 * Name of the app-private file that both save and load use.
	 */
	public static final String DATA_FILE_NAME = "AX-3000.dat";
	private static final long serialVersionUID = 1307513533219751L;
	/**
	 * Created eagerly when the class loads; load may later swap in a deserialized object.
	 */
	private static Program program = new Program();

	/**
	 * Filled in document order during parsing and sorted by name only after a successful parse;
	 * getPlu searches it linearly by code.
	 */
	private final List<Plu> mPluList = new ArrayList<Plu>(100);
	private final List<Clerk> mClerkList = new ArrayList<Clerk>();
	private final List<Group> mGroupList = new ArrayList<Group>();
	private final List<MajorGroup> mMajorGroupList = new ArrayList<MajorGroup>();
	private final List<SetMenu> mSetMenuList = new ArrayList<SetMenu>();
	private final List<Media> mMediaList = new ArrayList<Media>();
	private final List<String> mInstructionList = new ArrayList<String>();
	private final List<String> mSortGroupList = new ArrayList<String>();
	private final List<InstructionGroup> mInstGroupList = new ArrayList<InstructionGroup>();
	private final List<CondimentGroup> mCondimentGroupList = new ArrayList<CondimentGroup>();
	private final List<LinkPluGroup> mLinkPluGroupList = new ArrayList<LinkPluGroup>();
	private final List<ClerkSecurity> mClerkSecurityList = new ArrayList<ClerkSecurity>();
	/**
	 * Keys are XML tag names; values are the raw "en" or "type" attribute strings, such as "1".
	 */
	private final Map<String, String> mSystemOption = new HashMap<String, String>();
	private final List<String> mPrinterList = new ArrayList<String>();
	private final List<String> mCategoryList = new ArrayList<String>();
	private final List<Destination> mDestinationList = new ArrayList<Destination>();
	private final List<Location> mLocationList = new ArrayList<Location>();
    /**
     * Four modifier message lists, indexed by a modifier_message element's 1-based num minus one.
     * Each list begins with a blank entry added by modifier_message, so message names start at
     * index 1: num 2 followed by two mod_mess tags gives slot 1 the list ["", first, second].
     */
    private final List<String>[] mModifierMessage = new List[4];
	/**
	 * Replaced with a new Layout by clear() rather than emptied.
	 */
	private Layout mLayout;
	/**
	 * Taken from the "system" attribute of the program element; clear() does not reset it.
	 */
	private String mSysName;
	
	/**
	 * Private so the static field holds the only constructed instance; the array slots start null
	 * and must each get a list here.
	 */
	private Program()
	{
		for (int i=0; i < mModifierMessage.length; i++)
		{
			mModifierMessage[i] = new ArrayList<String>();
		}
		mLayout = new Layout();
	}

	/**
	 * Returns whatever object the static field holds now; after load replaces it, references
	 * obtained earlier still point to the previous object.
	 */
	public static Program getInstance()
	{
		return program;
	}

	public List<Plu> getPluList()
	{
		return mPluList;
	}

	public List<Clerk> getClerkList()
	{
		return mClerkList;
	}
	
	public List<Group> getGroupList()
	{
		return mGroupList;
	}

	public List<MajorGroup> getMajorGroupList()
	{
		return mMajorGroupList;
	}
	
	public List<SetMenu> getSetMenuList()
	{
		return mSetMenuList;
	}
	
	public List<Media> getMediaList()
	{
		return mMediaList;
	}

	public List<String> getInstructionList()
	{
		return mInstructionList;
	}
	
	public List<String> getSortGroupList()
	{
		return mSortGroupList;
	}

	public List<InstructionGroup> getInstructionGroupList()
	{
		return mInstGroupList;
	}

	public List<CondimentGroup> getCondimentGroupList()
	{
		return mCondimentGroupList;
	}

	public List<LinkPluGroup> getLinkPluGroupList()
	{
		return mLinkPluGroupList;
	}

	public Map<String, String> getSystemOption()
	{
		return mSystemOption;
	}

	public List<ClerkSecurity> getClerkSecurityList()
	{
		return mClerkSecurityList;
	}

	public List<String> getPrinterList()
	{
		return mPrinterList;
	}

	public List<String> getCategoryList()
	{
		return mCategoryList;
	}

	public List<Destination> getDestinationList()
	{
		return mDestinationList;
	}

	public List<Location> getLocationList()
	{
		return mLocationList;
	}

	/**
	 * Returns the backing array itself, not a copy, so changes made through it change this
	 * program.
	 */
	public List<String>[] getModifierList()
	{
		return mModifierMessage;
	}

	public Layout getLayout()
	{
		return mLayout;
	}

	public String getSysName()
	{
		return mSysName;
	}

	/**
	 * Empties every collection, including printers from parseConfig, and builds a fresh layout.
	 * Runs at the start of parseProgram and again when parsing fails, so a failed parse leaves no
	 * data from any earlier parse.
	 */
	public void clear()
	{
		mPluList.clear();
		mClerkList.clear();
		mGroupList.clear();
		mMajorGroupList.clear();
		mSetMenuList.clear();
		mMediaList.clear();
		mInstructionList.clear();
		mSortGroupList.clear();
		mInstGroupList.clear();
		mCondimentGroupList.clear();
		mLinkPluGroupList.clear();
		mClerkSecurityList.clear();
		mSystemOption.clear();
		mPrinterList.clear();
		mCategoryList.clear();
		mDestinationList.clear();
		mLocationList.clear();
		for (List<String> l: mModifierMessage )
	        l.clear();
		
		// make new layout
		mLayout = new Layout();		
	}

	/**
	 * Linear scan that returns the first PLU whose code equals the given code exactly, or null if
	 * none does.
	 */
	public Plu getPlu(String code)
	{
		for (Plu plu: getPluList())
		{
			if (plu.getCode().equals(code))
			{
				return plu;
			}
		}
		return null;
	}

	// make PLU, set menu, media, etc.
	public boolean parseProgram(InputStream in)
	{
		boolean result = true;
		clear();
		
		// Shared scratch value. Some tags read the value left by an earlier tag: message reads
		// modifier's num and mod_mess reads modifier_message's num. Any tag that writes num in
		// between changes what they see.
		int num = 0;
		Plu plu = null;
		Plu.Condiment cond = null;
		SetMenu setMenu = null;
		SetMenu.Course course = null;
		InstructionGroup instGrp = null;
		CondimentGroup condGrp = null;
		LinkPluGroup linkPlu = null;
		Media media = null;
		ClerkSecurity security = null;
		Location location = null;
		// Page number of the most recent plup or plub element; button end tags use it to find the
		// page to add to.
		int page = 0;
		String elemName = null;
		String caption = null;
		String subject = null;
		// Grid sizes read from area elements; they stay null until their area tag appears, and
		// buttons of a section without an area are dropped.
		Area plupg = null;
		Area plup = null;
		Area plub = null;
		// Set when a button starts and read when it ends, to decide whether the button is kept.
		boolean inArea = false;
		
        try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
     
			// Returns the type of the current event (for example, XmlPullParser.START_TAG).
            for (int eventType = parser.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = parser.next()) {

            	// getName gives null for text and document events, but tagName is only used inside
            	// the START_TAG and END_TAG cases.
            	String tagName = parser.getName();
            	switch (eventType)
            	{	
            		case XmlPullParser.START_TAG:
            			if (tagName.equals("program"))
	        			{
                        	// Only the system name is read here; the program element's children
                        	// are handled by the other branches.
                        	mSysName = parser.getAttributeValue(null, "system");
	        			}
            			else if (tagName.equals("plu"))
            			{
                        	String code = parser.getAttributeValue(null, "code");
                        	String name = parser.getAttributeValue(null, "name");
                        	// Becomes the current PLU that the following detail tags (price,
                        	// group, condiment, modifier and so on) change.
                        	plu = new Plu(name, code);
                        	mPluList.add(plu);
            			}
            			else if (tagName.equals("price"))
            			{
            				// Price slots are 1-based in the XML: num 1 is stored at index 0.
            				num = Integer.parseInt(parser.getAttributeValue(null, "num"));
            				// nextText reads the element's text and leaves the parser on its
            				// END_TAG, so the loop's next() carries on after the element.
            				plu.setPrice(num - 1, Integer.parseInt(parser.nextText()));
            			}
            			else if (tagName.equals("zero_price"))
            			{
            				if (parser.getAttributeValue(null, "en").equals("1"))
            					plu.setZeroPricePermitted();
            			}
            			else if (tagName.equals("ind_cond"))
            			{
            				if (parser.getAttributeValue(null, "en").equals("1"))
            					plu.setCondiment();
            			}
            			else if (tagName.equals("only_sold_as_cond"))
            			{
            				if (parser.getAttributeValue(null, "en").equals("1"))
            					plu.setOnlySoldAsCondiment();
            			}
            			else if (tagName.equals("decimal_qty"))
            			{
            				if (parser.getAttributeValue(null, "en").equals("1"))
            					plu.setDecimalQuantityPermitted();
            			}
            			else if (tagName.equals("set_menu"))
            			{
            				if (parser.getAttributeValue(null, "en").equals("1"))
            				{
            					// The set menu number is read only when the element is enabled;
            					// otherwise its text is skipped as an ordinary event.
            					plu.setSetMenu(Integer.parseInt(parser.nextText()));
            				}
            			}
            			else if (tagName.equals("group"))
            			{
            				plu.setGroup(Integer.parseInt(parser.nextText()));
            			}
            			else if (tagName.equals("category"))
            			{
                			plu.setCategory(Integer.parseInt(parser.nextText()));
            			}
            			else if (tagName.equals("link_plu_group"))
            			{
            				plu.setLinkPluGroup(Integer.parseInt(parser.nextText()));
            			}
            			else if (tagName.equals("max_price"))
            			{
            				plu.setMaxPrice(Integer.parseInt(parser.nextText()));
            			}
            			else if (tagName.equals("condiment"))	// PLU
            			{
            				// Starts a pending condiment only when enabled; cond_group and
            				// quantity complete it, and it joins the PLU only at quantity.
            				if (parser.getAttributeValue(null, "en").equals("1"))
            					cond = new Plu.Condiment();
            			}
            			else if (tagName.equals("cond_group") && cond != null)
            			{
            				num = Integer.parseInt(parser.nextText());
            				// Dropping the pending condiment here also makes the following
            				// quantity tag fall through without adding anything.
            				if (num > 0)	// zero means no condiment group
            					cond.setGroup(num);
            				else
            					cond = null;
            			}
            			else if (tagName.equals("quantity") && cond != null)
            			{
            				// Completes the pending condiment with its min and max, attaches it to
            				// the current PLU and resets it, so a later quantity tag with no
            				// pending condiment is ignored.
            				num = Integer.parseInt(parser.getAttributeValue(null, "min"));
							cond.setMin(num);
							num = Integer.parseInt(parser.getAttributeValue(null, "max"));
							cond.setMax(num);
							plu.getCondimentList().add(cond);
            				cond = null;
            			}
            			else if (tagName.equals("cook"))	// cooking instruction
            			{
            				plu.setInstructionGroup(Integer.parseInt(parser.nextText()));
            			}
            			else if (tagName.equals("kp") || tagName.equals("kp2"))
            			{
							// Either kp or kp2 with a positive number is enough to mark the PLU as
							// a kitchen-printer item.
							if (Integer.parseInt(parser.nextText()) > 0)
								plu.setKpItem();
            			}
            			else if (tagName.equals("sort"))	// sort group
            			{
            				plu.setSortGroup(Integer.parseInt(parser.nextText()));
            			}
            			else if (tagName.equals("modifier"))
            			{
            				// Reset first, so message tags are ignored unless this modifier is
            				// enabled. num is a 1-based slot: num 3 gives setModifier(2, ...).
            				num = 0;
            				if (parser.getAttributeValue(null, "en").equals("1"))
            					num = Integer.parseInt(parser.getAttributeValue(null, "num"));
            			}
            			else if (tagName.equals("message"))
            			{
            				// Relies on num still holding the modifier's slot, so message tags
            				// must directly follow their modifier element.
            				if (num > 0)
            					plu.setModifier(num - 1, Integer.parseInt(parser.nextText()));
            			}
            			else if (tagName.equals("clerk"))
            			{
            				String name = parser.getAttributeValue(null, "name");
            				String code = parser.getAttributeValue(null, "code");
            				num = Integer.parseInt(parser.getAttributeValue(null, "security"));
                        	int loc = Integer.parseInt(parser.getAttributeValue(null, "location"));
            				int dest = Integer.parseInt(parser.getAttributeValue(null, "destination"));
            				// Security, location and destination must all be present as numeric
            				// attributes.
            				mClerkList.add(new Clerk(name, code, num, loc, dest));
            			}
            			else if (tagName.equals("grp"))
            			{
                        	String name = parser.getAttributeValue(null, "name");
                        	// The group stores the number of its major group as written in the
                        	// XML.
                        	num = Integer.parseInt(parser.getAttributeValue(null, "major_grp"));
            				mGroupList.add(new Group(name, num));
            			}
            			else if (tagName.equals("major_group"))
            			{
            				String name = parser.getAttributeValue(null, "name");
            				mMajorGroupList.add(new MajorGroup(name));
            			}
            			else if (tagName.equals("s_menu"))	// Set Menu
            			{
            				String name = parser.getAttributeValue(null, "name");
            				setMenu = new SetMenu(name);
            				mSetMenuList.add(setMenu);
            			}
            			else if (tagName.equals("s_menu_course"))
            			{
            				// Each course joins the most recent s_menu, so courses must follow
            				// their set menu element.
            				num = Integer.parseInt(parser.getAttributeValue(null, "max"));
            				boolean offerNext = parser.getAttributeValue(null, "offer_next").equals("1");
            				course = new SetMenu.Course(num, offerNext);
            				setMenu.addCourse(course);
            			}
            			else if (tagName.equals("s_menu_plu_code"))
            			{
            				String code = parser.nextText();
            				// Only codes of PLUs that are already parsed are kept; codes that are
            				// unknown or appear before their plu element are dropped.
            				Plu findplu = getPlu(code);
            				if (findplu != null)
            					course.getPluCodeList().add(code);
            			}
            			else if (tagName.equals("ut_s"))	// name of course
            			{
            				// Only nums 150 to 155 name courses, mapped to course indexes 0 to 5.
            				// For example, num 152 names course 2 in every set menu parsed so far;
            				// other nums are skipped.
            				num = Integer.parseInt(parser.getAttributeValue(null, "num"));
            				if (num >= 150 && num <= 155)
            				{
            					num -= 150;
            					String name = parser.nextText();
            					for (SetMenu sm: mSetMenuList)
            					{
            						sm.getCourse(num).setName(name);
            					}
            				}
            			}
            			else if (tagName.equals("modifier_message"))
            			{
            				// Picks the 1-based modifier slot and adds its blank first entry; num
            				// must be 1 to 4 to index the four-slot array.
            				num = Integer.parseInt(parser.getAttributeValue(null, "num"));
            				mModifierMessage[num - 1].add("");
            			}
            			else if (tagName.equals("mod_mess"))
            			{
            				String name = parser.getAttributeValue(null, "name");
            				// Appended to the slot chosen by the last modifier_message, so
            				// mod_mess tags must follow it with no other num-writing tag between
            				// them.
            				mModifierMessage[num - 1].add(name);
            			}
            			else if (tagName.equals("cooking_inst"))	// Cooking instruction
            			{
            				String name = parser.getAttributeValue(null, "name");
            				// Instruction names are kept in document order.
            				mInstructionList.add(name);
            			}
            			else if (tagName.equals("cooking_group"))
            			{
            				String name = parser.getAttributeValue(null, "name");
            				instGrp = new InstructionGroup(name);
            				mInstGroupList.add(instGrp);
            			}
            			else if (tagName.equals("cook_message"))
            			{
             				num = Integer.parseInt(parser.getAttributeValue(null, "num"));
            				// The instruction number is added to the most recent cooking_group.
            				instGrp.getInstructionList().add(num);
            			}
            			else if (tagName.equals("condiment_group"))
            			{
            				String name = parser.getAttributeValue(null, "name");
            				condGrp = new CondimentGroup(name);
            				mCondimentGroupList.add(condGrp);
            			}
            			else if (tagName.equals("cond_plu_code"))
            			{
            				String code = parser.nextText();
            				// Same filtering as set menu codes: only codes of already parsed PLUs
            				// join the current condiment group.
            				Plu findplu = getPlu(code);
            				if (findplu != null)
            					condGrp.getPluCodeList().add(code);           				
            			}
            			else if (tagName.equals("link_plu"))
            			{
            				String name = parser.getAttributeValue(null, "name");
            				linkPlu = new LinkPluGroup(name);
            				mLinkPluGroupList.add(linkPlu);
            			}
            			else if (tagName.equals("link_plu_code"))
            			{
            				String code = parser.nextText();
            				// Only codes of already parsed PLUs join the current link PLU group.
            				Plu findplu = getPlu(code);
            				if (findplu != null)
            					linkPlu.getPluCodeList().add(code);           				
            			}
            			// system option parse
            			else if (tagName.equals("person_compulsory") || tagName.equals("auto_bp_at_store") || 
	            				 tagName.equals("auto_bp_at_store_if_kp") || tagName.equals("manual_price") ||  
	            				 tagName.equals("multi_bill_per_table") || tagName.equals("compulsory_before_close") ||  
	            				 tagName.equals("only_one_destination") || tagName.equals("course_offer_pickup") || 
	            				 tagName.equals("auto_bill_num") || tagName.equals("decimal_qty_entry") || 
	            				 tagName.equals("zero_suppress_dec_qty") || tagName.equals("imm_condiment_setmenu") ||  
	            				 tagName.equals("compulsions_at_start") || tagName.equals("person_compulsory_if_table"))
            			{
            				// These options keep their "en" string as written, so callers compare
            				// against "1" rather than a boolean.
            				mSystemOption.put(tagName, parser.getAttributeValue(null, "en"));
            			}
            			else if (tagName.equals("track_system"))
            			{
            				// track_system keeps its "type" attribute instead of "en".
            				mSystemOption.put(tagName, parser.getAttributeValue(null, "type"));
            			}
            			else if (tagName.equals("sort_plu"))
            			{
            				mSortGroupList.add(parser.getAttributeValue(null, "name"));
            			}
            			else if (tagName.equals("media"))
            			{
            				// Converts the 1-based number to 0-based, but 0 stays 0, so num 1 and
            				// num 0 both give 0.
            				num = Integer.parseInt(parser.getAttributeValue(null, "num"));
            				if (num > 0)
            					num--;	// media num is 1-based
            				
            				media = new Media(parser.getAttributeValue(null, "name"), num);
            				mMediaList.add(media);
            			}
            			else if (tagName.equals("media_type"))
            			{
            				// Type "1" removes the current media from the list, but the media
            				// variable still points to it, so later cur_sym and similar tags
            				// change the removed object.
            				if (parser.getAttributeValue(null, "type").equals("1"))
                				mMediaList.remove(media);
            			}
            			else if (tagName.equals("destination"))
            			{
                			boolean en = parser.getAttributeValue(null, "en").equals("1");
                			String destName = parser.getAttributeValue(null, "name");
                			// Destinations keep their number as written, with no 1-based
                			// conversion.
                			num = Integer.parseInt(parser.getAttributeValue(null, "num"));

                			Destination dest = new Destination(num, en, destName);
                			mDestinationList.add(dest);
            			}
            			else if (tagName.equals("cur_sym"))
            			{
                			// This and the following media tags change the most recent media
                			// element, so they must follow it.
                			media.setCurrencySymbol(parser.getAttributeValue(null, "name"));
            			}
            			else if (tagName.equals("punct_sym"))
            			{
                			media.setPunctuationSymbol(parser.getAttributeValue(null, "name"));
            			}
            			else if (tagName.equals("decimal_place"))
            			{
                			media.setDecimalPlace(Integer.parseInt(parser.getAttributeValue(null, "type")));
            			}
            			else if (tagName.equals("foreign"))
            			{
                			boolean en = parser.getAttributeValue(null, "en").equals("1");
                			// The rate must be an integer attribute; enabled and inverse are "1"
                			// tests.
                			int rate = Integer.parseInt(parser.getAttributeValue(null, "rate"));
            				boolean inverse = parser.getAttributeValue(null, "inverse").equals("1");
                			
                			media.setForeignCurrency(en, rate, inverse);
            			}
            			else if (tagName.equals("round_method"))
            			{
            				media.setRoundingMethod(Integer.parseInt(parser.getAttributeValue(null, "type")));
            			}
            			else if (tagName.equals("area"))
            			{
            				String type = parser.getAttributeValue(null, "type");
            				// Size is "width height" separated by one space: "8 4" gives w 8 and h
            				// 4. Types other than the three sections are ignored.
            				String size[] = parser.getAttributeValue(null, "size").split(" ");
            				int w = Integer.parseInt(size[0]);
            				int h = Integer.parseInt(size[1]);
            				switch (type)
            				{
            					case "plupg":
            						plupg = new Area(w, h);
            						break;
           
            					case "plup":
            						plup = new Area(w, h);
            						break;
           
            					case "plub":
            						plub = new Area(w, h);
            						break;
            				}
            			}
            			else if (tagName.equals("plupg"))
            			{
            				// Enters the group-button section; it has no page number because the
            				// layout has a single group button.
            				elemName = tagName;
            			}
            			else if (tagName.equals("plup"))
            			{
            				// Creates the page-button page on first sight, so several plup
            				// elements with the same page add to one page.
            				page = Integer.parseInt(parser.getAttributeValue(null, "page"));
            				if (mLayout.getPageButtonMap().get(page) == null)
            					mLayout.getPageButtonMap().put(page, new PageButton());
            				elemName = tagName;
            			}
            			else if (tagName.equals("plub"))
            			{
            				// Creates the PLU-button page on first sight; later plup buttons find
            				// it by this page number.
            				page = Integer.parseInt(parser.getAttributeValue(null, "page"));
            				if (mLayout.getPluButtonMap().get(page) == null)
            					mLayout.getPluButtonMap().put(page, new PluButton());
            				elemName = tagName;
            			}
            			else if (tagName.equals("button"))
            			{
            				// Reset for every button so an earlier in-area button cannot keep a
            				// later one.
            				inArea = false;
            				if (elemName != null)
            				{
                				// Subject is a PLU code in plub sections and the number of the
                				// target page in plup and plupg sections, as the end-tag handling
                				// below reads it.
                				subject = parser.getAttributeValue(null, "subject");
                    			num = Integer.parseInt(parser.getAttributeValue(null, "num"));
                    			Area area = null;
                    			switch (elemName)
                    			{
                					case "plupg":
                						area = plupg;
                						break;
               
                					case "plup":
                						area = plup;
                						break;
               
                					case "plub":
                						area = plub;
                						break;
                    			}
                    			if (area != null)
                    			{
                    				// Button num is a cell in an 8-column grid: column num%8, row
                    				// num/8. For example, num 19 is column 3, row 2, kept only if
                    				// the section's area is at least 4 wide and 3 high. With no
                    				// area for the section, inArea stays false and the button is
                    				// dropped.
                    				if (num%8 < area.w && num/8 < area.h)
                    					inArea = true;
                    				else
                    					inArea = false;
                    			}
            				}
            			}
            			else if (tagName.equals("caption"))
            			{
            				// Captions are read only inside a layout section.
            				if (elemName != null)
            					caption = parser.nextText().trim();
            			}
            			else if (tagName.equals("location"))
            			{
            				String name = parser.getAttributeValue(null, "name");
            				// Held as the current location and added to the list only at its end
            				// tag.
            				location = new Location(name);
            			}
            			else if (tagName.equals("table"))
            			{
                			num = Integer.parseInt(parser.getAttributeValue(null, "num"));
                			// Table numbers join the location that is open.
                			location.getTableList().add(num);
            			}
            			else if (tagName.equals("security"))
            			{
                			String name = parser.getAttributeValue(null, "name");
            				// Held as the current security profile and added to the list only at
            				// its end tag.
            				security = new ClerkSecurity(name);
            			}
            			else if (tagName.equals("ssec_person_change"))
            			{
            				// Each ssec_ setter receives the raw "en" string.
            				security.setPersonChange(parser.getAttributeValue(null, "en"));
            			}
            			else if (tagName.equals("ssec_subtotal_bill"))
            			{
            				security.setSubtotalBill(parser.getAttributeValue(null, "en"));
            			}
            			else if (tagName.equals("ssec_split_bill"))
            			{
            				security.setSplitBill(parser.getAttributeValue(null, "en"));
            			}
            			else if (tagName.equals("ssec_media_close"))
            			{
            				security.setMediaClose(parser.getAttributeValue(null, "en"));
            			}
            			else if (tagName.equals("ssec_prev_correct"))
            			{
            				security.setPreviousCorrect(parser.getAttributeValue(null, "en"));
            			}
            			else if (tagName.equals("ssec_table_change"))
            			{
            				security.setTableChange(parser.getAttributeValue(null, "en"));
            			}
            			else if (tagName.equals("ssec_halo_over"))
            			{
            				security.setHaloOverride(parser.getAttributeValue(null, "en"));
            			}
            			else if (tagName.equals("ssec_complimentary"))
            			{
            				security.setComplimentary(parser.getAttributeValue(null, "en"));
            			}
            			else if (tagName.equals("category_name"))
            			{
            				// Category names are kept in document order.
            				mCategoryList.add(parser.getAttributeValue(null, "name"));
            			}
            			break;

            		case XmlPullParser.END_TAG:
            			// Leaving a section clears elemName, so button and caption tags outside a
            			// section are ignored.
            			if (tagName.equals("plupg") || tagName.equals("plup") || tagName.equals("plub"))
            			{
            				elemName = null;
            			}
            			else if (tagName.equals("button") && elemName != null && inArea)
            			{
            				switch (elemName)
            				{
	        					case "plub":
	            					// Reuses the shared plu variable, so any PLU detail tags must
	            					// come before the layout. A blank caption falls back to the
	            					// PLU's name.
	            					plu = getPlu(subject);
	            					if (plu != null)
	            					{
	 		            				if (caption.trim().length() == 0)
			            					caption = plu.getName();
	            						// The page entry exists because the enclosing plub start
	            						// tag created it.
	            						mLayout.getPluButtonMap().get(page).addButton(caption, plu);
	            					}
	        						break;
	       
	        					case "plup":
            						// Unlike PLU buttons, a blank caption drops the button.
            						// Subject "3" links to the PLU-button page 3, which must
            						// already exist, so plub sections must come before the plup
            						// sections that point at them.
            						if (caption.length() > 0)
            						{
		            					num = Integer.parseInt(subject);
		            					PluButton pbutton = mLayout.getPluButtonMap().get(num);
		            					if (pbutton != null)
		            						mLayout.getPageButtonMap().get(page).addButton(caption, pbutton);
            						}
	        						break;
	       
	        					// Links the group button to a page-button page by number, so plup
	        					// sections must come before plupg.
	        					case "plupg":
            						if (caption.length() > 0)
            						{
		            					num = Integer.parseInt(subject);
		            					PageButton pagebt = mLayout.getPageButtonMap().get(num);
		            					if (pagebt != null)
		            						mLayout.getGroupButton().addButton(caption, pagebt);
            						}
	        						break;
            				}
            			}
            			else if (tagName.equals("location"))
            			{
            				// The location is added only when its element closes, after all its
            				// tables are read.
            				mLocationList.add(location);
            			}
            			else if (tagName.equals("security"))
            			{
            				mClerkSecurityList.add(security);
            			}
            			break;
            	}
            }
        } catch (XmlPullParserException e) {
        	// Parse and I/O errors are turned into a false result and cleared below rather than
        	// thrown.
        	result = false;
        } catch (IOException e) {
            result = false;
        }
        
        if (result)
        {
        	// Sorting by name comes after all lookups by code are done, so the reorder does not
        	// affect the references built during parsing.
        	Collections.sort(mPluList, new NameComparator());
        }
        else
        {
        	// Removes whatever a partial parse added, so callers never see half-loaded data.
        	clear();
        }

        return result;
	}

	/**
	 * Appends the names of enabled printer devices without clearing first, so repeated calls add
	 * duplicates. A parse error clears the whole program, not just the printers.
	 */
	public boolean parseConfig(InputStream in)
	{
		boolean result = true;
        XmlPullParser parser = Xml.newPullParser();
        try 
        {
			parser.setInput(in, "UTF-8");
     
			for (int eventType = parser.getEventType();
                	eventType != XmlPullParser.END_DOCUMENT;
                    eventType = parser.next())
			{
				String tagName = parser.getName();
				if (eventType == XmlPullParser.START_TAG && tagName.equals("device"))
				{
					// Both type and en must be present on every device element.
					if (parser.getAttributeValue(null, "type").equals("printer") && parser.getAttributeValue(null, "en").equals("1"))
					{
						String name = parser.getAttributeValue(null, "name");
						mPrinterList.add(name);
					}
				}
			}
        } catch (XmlPullParserException e) {
        	LogUtil.e(this, e.getMessage());
        	clear();
        	result = false;
        } catch (IOException e) {
        	LogUtil.e(this, e.getMessage());
        	clear();
        	result = false;
        }
		return result;
	}


	/**
	 * Writes the current instance and everything it refers to, so every stored type must be
	 * Serializable. Failures are only printed, so the caller cannot tell whether the file was
	 * written.
	 */
	public static void save(Context context)
	{
		LogUtil.d(null,"Program save");
		try (FileOutputStream fos = context.openFileOutput(DATA_FILE_NAME, Context.MODE_PRIVATE);
	         ObjectOutputStream oos = new ObjectOutputStream(fos))
		{
	        oos.writeObject(program);
		
		} catch (Exception e)
		{
            e.printStackTrace();
		}
	}

	/**
	 * Reads the file only when no clerks are loaded, treating a non-empty clerk list as already
	 * loaded. On success the static instance is replaced; on failure the existing instance is
	 * cleared.
	 */
	public static void load(Context context)
	{
		LogUtil.d(null,"Program load");
		Program prog = Program.getInstance();
		if (prog.mClerkList.size() == 0)
		{
			try (FileInputStream fis = context.openFileInput(DATA_FILE_NAME);
			     ObjectInputStream ois = new ObjectInputStream(fis))
			{
            	program = (Program)ois.readObject();
            	
            } catch(Exception e){
                e.printStackTrace();
                prog.clear();
            }
		}
	}
	
	// for sort PLU list
	private class NameComparator implements Comparator<Plu>
	{
		@Override
		public int compare(Plu m1, Plu m2)
		{
			return(m1.getName().compareTo(m2.getName()));
		}
	}

	/**
	 * Size of a layout section in cells of the 8-column button grid, read from an area element's
	 * size attribute.
	 */
	private class Area
	{
		int w, h;
		Area(int w, int h)
		{
			this.w = w;
			this.h = h;
		}
	}

}
