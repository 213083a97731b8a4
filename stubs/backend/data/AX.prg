<?xml version="1.0" encoding="UTF-8"?>
<!-- Sample menu program served by the back-end stand-in (stubs/backend). Tag order matters:
     PLUs come before the set menus, condiment groups and link groups that name them, ut_s after
     the set menus, and the button layout in the order plub, plup, plupg. -->
<program system="AX-3000">
  <security name="Manager">
    <ssec_person_change en="1"/>
    <ssec_subtotal_bill en="1"/>
    <ssec_split_bill en="1"/>
    <ssec_media_close en="1"/>
    <ssec_prev_correct en="1"/>
    <ssec_table_change en="1"/>
    <ssec_halo_over en="1"/>
    <ssec_complimentary en="1"/>
  </security>
  <security name="Waiter">
    <ssec_person_change en="1"/>
    <ssec_subtotal_bill en="1"/>
    <ssec_split_bill en="0"/>
    <ssec_media_close en="0"/>
    <ssec_prev_correct en="0"/>
    <ssec_table_change en="1"/>
    <ssec_halo_over en="0"/>
    <ssec_complimentary en="0"/>
  </security>
  <clerk name="Anna" code="1" security="1" location="1" destination="1"/>
  <clerk name="Ben" code="2" security="2" location="1" destination="0"/>

  <major_group name="Food"/>
  <major_group name="Drinks"/>
  <grp name="Starters" major_grp="1"/>
  <grp name="Mains" major_grp="1"/>
  <grp name="Beverages" major_grp="2"/>
  <grp name="Extras" major_grp="1"/>
  <sort_plu name="Hot dishes"/>
  <sort_plu name="Cold dishes"/>
  <category_name name="Kitchen"/>
  <category_name name="Bar"/>

  <modifier_message num="1">
    <mod_mess name="Small"/>
    <mod_mess name="Large"/>
  </modifier_message>
  <modifier_message num="2">
    <mod_mess name="Iced"/>
  </modifier_message>
  <cooking_inst name="Rare"/>
  <cooking_inst name="Medium"/>
  <cooking_inst name="Well done"/>
  <cooking_inst name="No salt"/>
  <cooking_group name="Steak">
    <cook_message num="1"/>
    <cook_message num="2"/>
    <cook_message num="3"/>
  </cooking_group>

  <plu code="101" name="Tomato soup">
    <price num="1">450</price>
    <price num="2">500</price>
    <group>1</group>
    <category>1</category>
    <kp>1</kp>
    <kp2>0</kp2>
    <sort>1</sort>
  </plu>
  <plu code="102" name="Green salad">
    <price num="1">380</price>
    <group>1</group>
    <category>1</category>
    <kp>1</kp>
    <sort>2</sort>
  </plu>
  <plu code="201" name="Steak">
    <price num="1">1850</price>
    <group>2</group>
    <category>1</category>
    <kp>1</kp>
    <sort>1</sort>
    <cook>1</cook>
    <condiment en="1"/>
    <cond_group>1</cond_group>
    <quantity min="1" max="2"/>
    <link_plu_group>1</link_plu_group>
  </plu>
  <plu code="202" name="Fish of the day">
    <price num="1">0</price>
    <zero_price en="0"/>
    <max_price>3000</max_price>
    <group>2</group>
    <category>1</category>
    <kp>1</kp>
    <sort>1</sort>
  </plu>
  <plu code="301" name="Cola">
    <price num="1">250</price>
    <group>3</group>
    <category>2</category>
    <sort>2</sort>
    <modifier en="1" num="1"/>
    <message>2</message>
    <modifier en="1" num="2"/>
    <message>1</message>
    <modifier en="0" num="3"/>
    <message>1</message>
  </plu>
  <plu code="302" name="House wine">
    <price num="1">600</price>
    <group>3</group>
    <category>2</category>
    <decimal_qty en="1"/>
    <sort>2</sort>
  </plu>
  <plu code="401" name="Fries">
    <price num="1">300</price>
    <group>4</group>
    <category>1</category>
    <ind_cond en="1"/>
    <sort>1</sort>
  </plu>
  <plu code="402" name="Pepper sauce">
    <price num="1">150</price>
    <group>4</group>
    <category>1</category>
    <ind_cond en="1"/>
    <only_sold_as_cond en="1"/>
    <sort>1</sort>
  </plu>
  <plu code="403" name="Garlic butter">
    <price num="1">120</price>
    <group>4</group>
    <category>1</category>
    <ind_cond en="1"/>
    <only_sold_as_cond en="1"/>
    <sort>1</sort>
  </plu>
  <plu code="404" name="Bread">
    <price num="1">0</price>
    <zero_price en="1"/>
    <group>4</group>
    <category>1</category>
    <sort>2</sort>
  </plu>
  <plu code="501" name="Lunch set">
    <price num="1">2200</price>
    <group>2</group>
    <category>1</category>
    <set_menu en="1">1</set_menu>
    <sort>1</sort>
  </plu>

  <condiment_group name="Sauce">
    <cond_plu_code>402</cond_plu_code>
    <cond_plu_code>403</cond_plu_code>
  </condiment_group>
  <link_plu name="Steak sides">
    <link_plu_code>404</link_plu_code>
  </link_plu>
  <s_menu name="Lunch set">
    <s_menu_course max="1" offer_next="0">
      <s_menu_plu_code>101</s_menu_plu_code>
      <s_menu_plu_code>102</s_menu_plu_code>
    </s_menu_course>
    <s_menu_course max="1" offer_next="1">
      <s_menu_plu_code>201</s_menu_plu_code>
      <s_menu_plu_code>202</s_menu_plu_code>
    </s_menu_course>
  </s_menu>
  <ut_s num="150">Starter</ut_s>
  <ut_s num="151">Main course</ut_s>

  <media num="1" name="Cash">
    <media_type type="0"/>
    <cur_sym name="$"/>
    <punct_sym name="."/>
    <decimal_place type="2"/>
    <foreign en="0" rate="1000000" inverse="0"/>
    <round_method type="0"/>
  </media>
  <media num="2" name="Euro">
    <media_type type="0"/>
    <cur_sym name="E"/>
    <punct_sym name=","/>
    <decimal_place type="2"/>
    <foreign en="1" rate="1250000" inverse="1"/>
    <round_method type="8"/>
  </media>
  <media num="3" name="Card">
    <media_type type="0"/>
    <cur_sym name="$"/>
    <punct_sym name="."/>
    <decimal_place type="2"/>
    <foreign en="0" rate="1000000" inverse="0"/>
    <round_method type="0"/>
  </media>
  <media num="4" name="Voucher">
    <media_type type="1"/>
    <cur_sym name="$"/>
  </media>
  <destination num="1" name="Eat in" en="1"/>
  <destination num="2" name="Take away" en="1"/>
  <destination num="3" name="Delivery" en="0"/>

  <location name="Main room">
    <table num="1"/>
    <table num="2"/>
    <table num="3"/>
  </location>
  <location name="Terrace">
    <table num="10"/>
    <table num="11"/>
  </location>

  <track_system type="1"/>
  <person_compulsory en="0"/>
  <person_compulsory_if_table en="0"/>
  <compulsions_at_start en="0"/>
  <auto_bp_at_store en="0"/>
  <auto_bp_at_store_if_kp en="0"/>
  <manual_price en="1"/>
  <multi_bill_per_table en="1"/>
  <compulsory_before_close en="0"/>
  <only_one_destination en="0"/>
  <course_offer_pickup en="0"/>
  <auto_bill_num en="1"/>
  <decimal_qty_entry en="1"/>
  <zero_suppress_dec_qty en="1"/>
  <imm_condiment_setmenu en="0"/>

  <area type="plub" size="2 4"/>
  <area type="plup" size="2 2"/>
  <area type="plupg" size="3 1"/>
  <plub page="1">
    <button num="0" subject="101"><caption>Soup</caption></button>
    <button num="1" subject="102"><caption> </caption></button>
  </plub>
  <plub page="2">
    <button num="0" subject="201"><caption>Steak</caption></button>
    <button num="8" subject="202"><caption>Fish</caption></button>
    <button num="16" subject="501"><caption>Lunch</caption></button>
  </plub>
  <plub page="3">
    <button num="0" subject="301"><caption>Cola</caption></button>
    <button num="1" subject="302"><caption>Wine</caption></button>
  </plub>
  <plub page="4">
    <button num="0" subject="401"><caption>Fries</caption></button>
    <button num="1" subject="402"><caption>Pepper</caption></button>
    <button num="2" subject="403"><caption>Garlic</caption></button>
  </plub>
  <plup page="1">
    <button num="0" subject="1"><caption>Starters</caption></button>
    <button num="1" subject="2"><caption>Mains</caption></button>
  </plup>
  <plup page="2">
    <button num="0" subject="3"><caption>Drinks</caption></button>
  </plup>
  <plup page="3">
    <button num="0" subject="4"><caption>Sides</caption></button>
  </plup>
  <plupg>
    <button num="0" subject="1"><caption>Food</caption></button>
    <button num="1" subject="2"><caption>Bar</caption></button>
    <button num="2" subject="3"><caption>Extras</caption></button>
  </plupg>
</program>
