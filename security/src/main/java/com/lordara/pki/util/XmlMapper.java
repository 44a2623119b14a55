package com.lordara.pki.util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Maps an XML file onto objects by rules bound to element paths
 * ("root/child/grandchild"). The rules of a path fire in the order they
 * were added when the element starts, and in reverse order when it ends.
 * The objects being built are kept on a stack; push the root object
 * before parse.
 */
public class XmlMapper {

	/** A rule fired at the start and at the end of a matching element. */
	public abstract class Rule {
		public void begin(Attributes attrs) throws Exception {
		}

		public void end(String body) throws Exception {
		}
	}

	/**
	 * Maps each element path to the list of its rules, in the order they were added.
	 */
	private Map rules = new HashMap();
	private Stack objects = new Stack();
	/**
	 * Holds one argument array per open methodSetter element; methodParam rules write into the top
	 * one.
	 */
	private Stack params = new Stack();

	/** Adds a rule for the element path <code>pattern</code>. */
	public void addRule(String pattern, Rule rule) {
		List list = (List) rules.get(pattern);
		if (list == null) {
			list = new ArrayList();
			rules.put(pattern, list);
		}
		list.add(rule);
	}

	/** Pushes an object, e.g. the root object before parsing. */
	public void push(Object obj) {
		objects.push(obj);
	}

	/**
	 * Creates an instance of <code>className</code> (public no-arg
	 * constructor) when the element starts; it stays on the stack until the
	 * element ends.
	 */
	public Rule objectCreate(final String className) {
		return new Rule() {
			public void begin(Attributes attrs) throws Exception {
				// The new object stays on top while the rules of nested elements run, so they act
				// on it.
				objects.push(Class.forName(className).getDeclaredConstructor().newInstance());
			}

			public void end(String body) {
				// Because end rules run in reverse order, rules added after this one on the same
				// path still see the created object on top.
				objects.pop();
			}
		};
	}

	/**
	 * When the element ends, hands the top object to the object below it:
	 * <code>parent.methodName(top)</code>, the parameter declared as
	 * <code>paramClassName</code>.
	 */
	public Rule addChild(final String methodName, final String paramClassName) {
		return new Rule() {
			public void end(String body) throws Exception {
				Object child = objects.peek();
				// Needs at least two objects on the stack; the parent is the one just below the
				// top.
				Object parent = objects.get(objects.size() - 2);
				// getMethod finds only a public method whose parameter type is exactly the named
				// class.
				Method m = parent.getClass().getMethod(methodName,
						new Class[] { Class.forName(paramClassName) });
				m.invoke(parent, new Object[] { child });
			}
		};
	}

	/**
	 * When the element ends, calls <code>top.methodName(String...)</code>
	 * with the values collected by {@link #methodParam}; with
	 * <code>paramCount</code> 0 the element's text is the one argument.
	 */
	public Rule methodSetter(final String methodName, final int paramCount) {
		return new Rule() {
			public void begin(Attributes attrs) {
				// Slots that no methodParam fills stay null and are passed as null arguments.
				params.push(new String[paramCount]);
			}

			public void end(String body) throws Exception {
				String[] args = (String[]) params.pop();
				// With paramCount 0 the pushed array is empty, so the trimmed element text becomes
				// the single argument.
				if (paramCount == 0) {
					args = new String[] { body };
				}
				Class[] types = new Class[args.length];
				for (int i = 0; i < types.length; i++) {
					types[i] = String.class;
				}
				Object top = objects.peek();
				// Every parameter is looked up as String, so the target method must take exactly
				// args.length Strings.
				top.getClass().getMethod(methodName, types).invoke(top, (Object[]) args);
			}
		};
	}

	/**
	 * Sets argument <code>index</code> of the enclosing
	 * {@link #methodSetter} to the value of the attribute
	 * <code>attrName</code>.
	 */
	public Rule methodParam(final int index, final String attrName) {
		return new Rule() {
			// Writes into the innermost open methodSetter; with none open, peek throws
			// EmptyStackException, and an index outside paramCount throws
			// ArrayIndexOutOfBoundsException. A missing attribute gives null.
			public void begin(Attributes attrs) {
				((String[]) params.peek())[index] = attrs.getValue(attrName);
			}
		};
	}

	/** Parses the file and fires the rules. */
	public void parse(File file) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler() {
			// Holds the qNames of the open elements joined by '/', with no leading slash;
			// namespace prefixes become part of the path.
			private StringBuffer path = new StringBuffer();
			private Stack texts = new Stack();

			public void startElement(String uri, String localName, String qName,
					Attributes attrs) throws SAXException {
				if (path.length() > 0) {
					path.append('/');
				}
				path.append(qName);
				// Each open element gets its own buffer, so a child's text never lands in its
				// parent's body.
				texts.push(new StringBuffer());
				List list = (List) rules.get(path.toString());
				for (int i = 0; list != null && i < list.size(); i++) {
					try {
						((Rule) list.get(i)).begin(attrs);
					} catch (Exception ex) {
						// Rule exceptions are wrapped because SAX callbacks may only throw
						// SAXException.
						throw new SAXException(ex);
					}
				}
			}

			// The parser may split one text run over several calls, so the pieces are appended.
			public void characters(char[] ch, int start, int length) {
				((StringBuffer) texts.peek()).append(ch, start, length);
			}

			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// Only the element's own text, trimmed; with mixed content the pieces around child
				// elements are joined.
				String body = texts.pop().toString().trim();
				List list = (List) rules.get(path.toString());
				// Reverse order, so the first rule added ends last and can clean up after the
				// others.
				for (int i = (list == null) ? -1 : list.size() - 1; i >= 0; i--) {
					try {
						((Rule) list.get(i)).end(body);
					} catch (Exception ex) {
						throw new SAXException(ex);
					}
				}
				// Drops the last segment; at the root there is no '/', so the path becomes empty
				// again.
				int idx = path.lastIndexOf("/");
				path.setLength(idx < 0 ? 0 : idx);
			}
		});
	}
}
