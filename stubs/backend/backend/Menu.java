/*
 * Part of the store back-end stand-in (stubs/backend): what the back-end reads from the menu
 * program AX.prg that it serves, to price entries, name them on print-outs and place tables.
 */
package backend;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

class Menu {
	/** A PLU as the back-end needs it: name, price levels, maximum price, category, kitchen item. */
	static class Item {
		String name;
		int[] price = new int[7];
		int maxPrice;
		int category;
		boolean kitchen;
		boolean zeroPrice;
	}

	/** A medium: foreign currency conversion, rate scaled by 1,000,000. */
	static class Tender {
		String name;
		boolean foreign;
		int rate;
		boolean inverse;
	}

	final Map<String, Item> items = new HashMap<>();
	final Map<Integer, Integer> tableLocation = new HashMap<>();
	final Map<Integer, Tender> media = new HashMap<>();
	final List<String> clerks = new java.util.ArrayList<>();

	Menu(File program) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(program);
		NodeList plus = doc.getElementsByTagName("plu");
		for (int i = 0; i < plus.getLength(); i++) {
			Element p = (Element) plus.item(i);
			Item item = new Item();
			item.name = p.getAttribute("name");
			NodeList prices = p.getElementsByTagName("price");
			for (int j = 0; j < prices.getLength(); j++) {
				Element price = (Element) prices.item(j);
				item.price[Integer.parseInt(price.getAttribute("num")) - 1] = Integer.parseInt(price.getTextContent().trim());
			}
			item.maxPrice = number(p, "max_price");
			item.category = number(p, "category");
			item.kitchen = number(p, "kp") > 0 || number(p, "kp2") > 0;
			item.zeroPrice = enabled(p, "zero_price");
			items.put(p.getAttribute("code"), item);
		}
		NodeList locations = doc.getElementsByTagName("location");
		for (int i = 0; i < locations.getLength(); i++) {
			NodeList tables = ((Element) locations.item(i)).getElementsByTagName("table");
			for (int j = 0; j < tables.getLength(); j++)
				tableLocation.put(Integer.parseInt(((Element) tables.item(j)).getAttribute("num")), i + 1);
		}
		NodeList mediaList = doc.getElementsByTagName("media");
		for (int i = 0; i < mediaList.getLength(); i++) {
			Element m = (Element) mediaList.item(i);
			Tender t = new Tender();
			t.name = m.getAttribute("name");
			NodeList foreign = m.getElementsByTagName("foreign");
			if (foreign.getLength() > 0) {
				Element f = (Element) foreign.item(0);
				t.foreign = "1".equals(f.getAttribute("en"));
				t.rate = Integer.parseInt(f.getAttribute("rate"));
				t.inverse = "1".equals(f.getAttribute("inverse"));
			}
			media.put(Math.max(0, Integer.parseInt(m.getAttribute("num")) - 1), t);
		}
		NodeList clerkList = doc.getElementsByTagName("clerk");
		for (int i = 0; i < clerkList.getLength(); i++)
			clerks.add(((Element) clerkList.item(i)).getAttribute("name"));
	}

	/** The unit price at a price level (1-based), falling back to level 1 where that level has none. */
	int price(Item item, int level) {
		int p = level > 1 && level <= item.price.length ? item.price[level - 1] : 0;
		return p != 0 ? p : item.price[0];
	}

	/** An amount tendered in a medium, in local currency. */
	int toLocal(int index, int amount) {
		Tender t = media.get(index);
		if (t == null || !t.foreign || t.rate == 0)
			return amount;
		if (t.inverse)
			return (int) (((long) amount * t.rate + 500000) / 1000000);
		return (int) ((((long) amount * 10000000) / t.rate + 5) / 10);
	}

	private static int number(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? 0 : Integer.parseInt(l.item(0).getTextContent().trim());
	}

	private static boolean enabled(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() > 0 && "1".equals(((Element) l.item(0)).getAttribute("en"));
	}
}
