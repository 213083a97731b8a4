/*
 * Part of the store back-end stand-in (stubs/backend): the open tickets (tracks) in memory and the
 * methods of the app's requests (TrackRequest), answered as the app's parsers read them.
 */
package backend;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

class Tickets {
	/** A refused request: the status (800 or more) and its reason, "message" or "message,PLU code". */
	static class Refusal extends Exception {
		final int status;

		Refusal(int status, String reason) {
			super(reason);
			this.status = status;
		}
	}

	/** One line of a ticket as the app writes it: plu, instruction, handwrite, seat or destination. */
	static class Entry {
		String tag;
		long id;
		Map<String, String> attrs = new LinkedHashMap<>();
		String text = "";

		Entry copy() {
			Entry e = new Entry();
			e.tag = tag;
			e.attrs.putAll(attrs);
			e.text = text;
			return e;
		}

		int quantity() {
			return Integer.parseInt(attrs.getOrDefault("quantity", "0"));
		}

		/** Condiments, link PLUs, course items and condiment-group items belong to the PLU before them. */
		boolean isChild() {
			return "plu".equals(tag) && (attrs.containsKey("condiment") || attrs.containsKey("linkPlu")
					|| attrs.containsKey("course") || attrs.containsKey("condimentGroup"));
		}
	}

	static class Ticket {
		long id;
		int table, bill, clerk, person, location, destination;
		String name = "";
		String busy;
		boolean stored;
		long time = System.currentTimeMillis();
		List<Entry> entries = new ArrayList<>();
		Set<Integer> recalled = new HashSet<>();
	}

	private final Menu menu;
	private final Map<Long, Ticket> tickets = new LinkedHashMap<>();
	final Set<String> terminals = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private long nextTicketId = 1;
	private long nextEntryId = 1;

	Tickets(Menu menu) {
		this.menu = menu;
	}

	/** Answers one request document; throws Refusal where the back-end refuses it. */
	synchronized String handle(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element request = doc.getDocumentElement();
		String method = request.getAttribute("method");
		String terminal = request.getAttribute("id");
		int clerk = number(request.getAttribute("clerk"));
		boolean print = !"off".equals(request.getAttribute("printer"));
		Element track = first(request, "track");
		switch (method) {
		case "regist":
			terminals.add(terminal);
			return "<response/>";
		case "list": {
			StringBuilder sb = new StringBuilder("<response>");
			int table = number(track.getAttribute("table"));
			int bill = number(track.getAttribute("bill"));
			for (Ticket t : tickets.values()) {
				if ((table == 0 && bill == 0) || (table > 0 && t.table == table) || (bill > 0 && t.bill == bill))
					sb.append(header(t, terminal)).append("/>");
			}
			return sb.append("</response>").toString();
		}
		case "pickup": {
			long id = number(track.getAttribute("id"));
			Ticket t;
			if (id > 0) {
				t = find(id);
				if (t.busy != null && !t.busy.equals(terminal) && !"true".equals(request.getAttribute("force")))
					throw new Refusal(802, "Ticket in use on another terminal");
			} else {
				t = new Ticket();
				t.id = nextTicketId++;
				t.table = number(track.getAttribute("table"));
				t.bill = number(track.getAttribute("bill"));
				if (t.bill == 0)
					t.bill = nextBill();
				t.location = menu.tableLocation.getOrDefault(t.table, 0);
				tickets.put(t.id, t);
			}
			t.busy = terminal;
			t.clerk = clerk;
			return "<response>" + full(t, terminal) + "</response>";
		}
		case "store":
		case "subtotalbill": {
			Ticket t = find(track);
			apply(t, track);
			t.busy = null;
			String title = method.equals("store") ? "ORDER" : "SUBTOTAL BILL";
			return "<response>" + (print ? printed(t, title, null) : "") + "</response>";
		}
		case "discard": {
			Ticket t = find(track);
			t.busy = null;
			if (!t.stored)
				tickets.remove(t.id);
			return "<response/>";
		}
		case "close": {
			Ticket t = find(track);
			apply(t, track);
			int tendered = 0;
			StringBuilder lines = new StringBuilder();
			for (Entry m : entriesOf(track)) {
				if (!"media".equals(m.tag))
					continue;
				int index = number(m.attrs.get("index"));
				int amount = number(m.text);
				tendered += menu.toLocal(index, amount);
				Menu.Tender tender = menu.media.get(index);
				lines.append(String.format("%-20s%10s\n", tender == null ? "Media " + index : tender.name, money(amount)));
			}
			lines.append(String.format("%-20s%10s\n", "CHANGE", money(Math.max(0, tendered - subtotal(t)))));
			tickets.remove(t.id);
			return "<response>" + (print ? printed(t, "RECEIPT", lines.toString()) : "") + "</response>";
		}
		case "split": {
			Ticket t = find(track);
			apply(t, track);
			split(t, number(request.getAttribute("bill")));
			return "<response>" + full(t, terminal) + "</response>";
		}
		case "tablechange": {
			Ticket t = find(track);
			int table = number(track.getAttribute("table"));
			Integer location = menu.tableLocation.get(table);
			if (location == null)
				throw new Refusal(803, "No such table");
			t.table = table;
			t.location = location;
			return "<response>" + header(t, terminal) + "/></response>";
		}
		case "billchange": {
			Ticket t = find(track);
			int bill = number(track.getAttribute("bill"));
			for (Ticket other : tickets.values()) {
				if (other != t && other.bill == bill)
					throw new Refusal(804, "Bill number in use");
			}
			t.bill = bill;
			return "<response>" + header(t, terminal) + "/></response>";
		}
		case "subtotal": {
			Ticket t = find(track);
			t.destination = number(track.getAttribute("destination"));
			return "<response>" + full(t, terminal) + "</response>";
		}
		case "kprecall": {
			Ticket t = find(track);
			t.recalled.add(number(track.getAttribute("category")));
			return "<response/>";
		}
		default:
			throw new Refusal(800, "Unknown method");
		}
	}

	/** The ticket's entries become those of the request, in its order; deleted ones drop out. */
	private void apply(Ticket t, Element track) throws Refusal {
		Map<Long, Entry> old = new HashMap<>();
		for (Entry e : t.entries)
			old.put(e.id, e);
		List<Entry> now = new ArrayList<>();
		for (Entry e : entriesOf(track)) {
			if ("media".equals(e.tag) || "true".equals(e.attrs.get("delete")))
				continue;
			if ("plu".equals(e.tag))
				check(e);
			Entry before = old.get(e.id);
			if (before != null) {
				Map<String, String> attrs = new LinkedHashMap<>(before.attrs);
				attrs.putAll(e.attrs);
				e.attrs = attrs;
				if (e.text.isEmpty())
					e.text = before.text;
			} else {
				e.id = nextEntryId++;
			}
			now.add(e);
		}
		t.entries = now;
		t.stored = true;
		t.table = number(track.getAttribute("table"));
		t.bill = number(track.getAttribute("bill"));
		t.person = number(track.getAttribute("person"));
		t.location = number(track.getAttribute("location"));
		t.name = track.getAttribute("name");
		if (track.hasAttribute("destination"))
			t.destination = number(track.getAttribute("destination"));
	}

	private void check(Entry e) throws Refusal {
		Menu.Item item = menu.items.get(e.text.trim());
		if (item == null)
			throw new Refusal(806, "Unknown PLU " + e.text.trim());
		if (e.attrs.containsKey("price")) {
			int price = number(e.attrs.get("price"));
			if (item.maxPrice > 0 && price > item.maxPrice)
				throw new Refusal(805, "Price above the maximum," + e.text.trim());
		} else if (item.price[0] == 0 && !item.zeroPrice && !e.attrs.containsKey("course")) {
			throw new Refusal(807, "Price needed," + e.text.trim());
		}
	}

	/**
	 * Moves the split quantities, and seats marked split, to a new ticket. Children go with their
	 * PLU in the same share; instructions and notes go with it too, and stay where part remains.
	 */
	private void split(Ticket t, int bill) {
		Ticket n = new Ticket();
		n.id = nextTicketId++;
		n.table = t.table;
		n.location = t.location;
		n.clerk = t.clerk;
		n.bill = bill > 0 ? bill : nextBill();
		n.stored = true;
		List<Entry> remain = new ArrayList<>();
		int parentQuantity = 0;
		int parentMoved = 0;
		for (Entry e : t.entries) {
			int split = number(e.attrs.remove("split"));
			if (!"plu".equals(e.tag)) {
				boolean follows = "instruction".equals(e.tag) || "handwrite".equals(e.tag);
				if (follows ? parentMoved > 0 : split > 0) {
					Entry c = e.copy();
					c.id = nextEntryId++;
					n.entries.add(c);
				}
				if (follows ? parentMoved < parentQuantity : split == 0)
					remain.add(e);
				continue;
			}
			int moved;
			if (e.isChild()) {
				moved = parentQuantity == 0 ? 0 : (int) ((long) e.quantity() * parentMoved / parentQuantity);
			} else {
				moved = Math.min(split, e.quantity());
				parentQuantity = e.quantity();
				parentMoved = moved;
			}
			if (moved > 0) {
				Entry c = e.copy();
				c.id = nextEntryId++;
				c.attrs.put("quantity", Integer.toString(moved));
				n.entries.add(c);
			}
			if (moved < e.quantity()) {
				e.attrs.put("quantity", Integer.toString(e.quantity() - moved));
				remain.add(e);
			}
		}
		t.entries = remain;
		tickets.put(n.id, n);
	}

	private List<Entry> entriesOf(Element track) {
		List<Entry> list = new ArrayList<>();
		for (Node n = track.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				list.add(entry((Element) n));
		}
		return list;
	}

	private static Entry entry(Element el) {
		Entry e = new Entry();
		e.tag = el.getTagName();
		e.id = number(el.getAttribute("id"));
		for (int i = 0; i < el.getAttributes().getLength(); i++) {
			Node a = el.getAttributes().item(i);
			if (!a.getNodeName().equals("id"))
				e.attrs.put(a.getNodeName(), a.getNodeValue());
		}
		e.text = el.getTextContent();
		return e;
	}

	private int subtotal(Ticket t) {
		long sum = 0;
		for (Entry e : t.entries) {
			if (!"plu".equals(e.tag) || "true".equals(e.attrs.get("complimentary")))
				continue;
			sum += (long) unitPrice(t, e) * e.quantity() / 1000;
		}
		return (int) sum;
	}

	/** A set menu's course items are part of its price. */
	private int unitPrice(Ticket t, Entry e) {
		if (e.attrs.containsKey("course"))
			return 0;
		if (e.attrs.containsKey("price"))
			return number(e.attrs.get("price"));
		Menu.Item item = menu.items.get(e.text.trim());
		return item == null ? 0 : menu.price(item, t.destination);
	}

	private String header(Ticket t, String terminal) {
		long local = t.time + TimeZone.getDefault().getOffset(t.time);
		return String.format("<track id=\"%d\" table=\"%d\" bill=\"%d\" clerk=\"%d\" person=\"%d\" location=\"%d\""
				+ " subtotal=\"%d\" time=\"%d\" busy=\"%b\" name=\"%s\"", t.id, t.table, t.bill, t.clerk, t.person,
				t.location, subtotal(t), local / 1000, t.busy != null && !t.busy.equals(terminal), escape(t.name));
	}

	/** The ticket with its entries, as parsePickupResponse reads them. */
	private String full(Ticket t, String terminal) {
		StringBuilder sb = new StringBuilder(header(t, terminal)).append(">\n");
		for (Entry e : t.entries) {
			sb.append('<').append(e.tag).append(" id=\"").append(e.id).append('"');
			Map<String, String> attrs = new LinkedHashMap<>(e.attrs);
			if ("plu".equals(e.tag)) {
				Menu.Item item = menu.items.get(e.text.trim());
				if (!attrs.containsKey("category") && item != null)
					attrs.put("category", Integer.toString(item.category));
				if (item != null && item.kitchen)
					attrs.put("kprecall", t.recalled.contains(number(attrs.get("category"))) ? "sent" : "valid");
			}
			for (Map.Entry<String, String> a : attrs.entrySet())
				sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
			sb.append('>').append(escape(e.text)).append("</").append(e.tag).append(">\n");
		}
		return sb.append("</track>").toString();
	}

	/** A print-out of the ticket, plain ISO-8859-1 text in base64. */
	private String printed(Ticket t, String title, String tail) {
		StringBuilder sb = new StringBuilder(title).append('\n');
		sb.append(String.format("Table %d  Bill %d\n", t.table, t.bill));
		if (t.clerk > 0 && t.clerk <= menu.clerks.size())
			sb.append("Clerk ").append(menu.clerks.get(t.clerk - 1)).append('\n');
		for (Entry e : t.entries) {
			if ("plu".equals(e.tag)) {
				Menu.Item item = menu.items.get(e.text.trim());
				String qty = e.quantity() % 1000 == 0 ? Integer.toString(e.quantity() / 1000)
						: String.format("%.3f", e.quantity() / 1000.0);
				sb.append(String.format("%s%4s %-15s%10s\n", e.isChild() ? " " : "", qty, item.name,
						money((int) ((long) unitPrice(t, e) * e.quantity() / 1000))));
			} else if ("instruction".equals(e.tag)) {
				sb.append("      ").append(e.text).append('\n');
			}
		}
		sb.append(String.format("%-20s%10s\n", "TOTAL", money(subtotal(t))));
		if (tail != null)
			sb.append(tail);
		return "<print>" + Base64.getEncoder().encodeToString(sb.toString().getBytes(StandardCharsets.ISO_8859_1))
				+ "</print>";
	}

	private Ticket find(Element track) throws Refusal {
		return find(number(track.getAttribute("id")));
	}

	private Ticket find(long id) throws Refusal {
		Ticket t = tickets.get(id);
		if (t == null)
			throw new Refusal(801, "No such ticket");
		return t;
	}

	private int nextBill() {
		int bill = 0;
		for (Ticket t : tickets.values())
			bill = Math.max(bill, t.bill);
		return bill + 1;
	}

	private static Element first(Element e, String tag) {
		return (Element) e.getElementsByTagName(tag).item(0);
	}

	private static int number(String s) {
		return s == null || s.isEmpty() ? 0 : Integer.parseInt(s.trim());
	}

	private static String money(int amount) {
		return String.format("%s%d.%02d", amount < 0 ? "-" : "", Math.abs(amount) / 100, Math.abs(amount) % 100);
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
