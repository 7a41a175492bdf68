package com.xl.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The bookmark file: an XML document with one element named elementName per entry, in the order
 * they were added. The folder and the file are made on the first add.
 */
public class BookMarkUtil {

	private String strXmlFile;
	private String strElementName;

	public BookMarkUtil(String strXmlFile, String strElementName) {
		this.strXmlFile = strXmlFile;
		this.strElementName = strElementName;
	}

	/**
	 * The entries in file order; empty when there is no file or it cannot be read.
	 */
	public List<String> getElementList() {
		return getElementList(load());
	}

	private List<String> getElementList(Document doc) {
		List<String> list = new ArrayList<String>();
		if (doc != null) {
			NodeList nodes = doc.getElementsByTagName(strElementName);
			for (int i = 0; i < nodes.getLength(); i++) {
				list.add(nodes.item(i).getTextContent());
			}
		}
		return list;
	}

	/**
	 * Appends the entry; false, writing nothing, when it is null, empty or already there.
	 */
	public boolean add(String strContent) {
		Document doc = load();
		if (strContent == null || strContent.equals("") || getElementList(doc).contains(strContent)) {
			return false;
		}
		try {
			if (doc == null) {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				doc.appendChild(doc.createElement(strElementName + "s"));
			}
			Element element = doc.createElement(strElementName);
			element.setTextContent(strContent);
			doc.getDocumentElement().appendChild(element);
			return save(doc);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Removes the entry at iIndex; an index outside the list changes nothing.
	 */
	public void delete(int iIndex) {
		Document doc = load();
		if (doc != null) {
			NodeList nodes = doc.getElementsByTagName(strElementName);
			if (iIndex >= 0 && iIndex < nodes.getLength()) {
				nodes.item(iIndex).getParentNode().removeChild(nodes.item(iIndex));
				save(doc);
			}
		}
	}

	private Document load() {
		File file = new File(strXmlFile);
		if (!file.exists()) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			return null;
		}
	}

	private boolean save(Document doc) {
		try {
			File file = new File(strXmlFile);
			FileUtil.createFolders(file.getParent());
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
