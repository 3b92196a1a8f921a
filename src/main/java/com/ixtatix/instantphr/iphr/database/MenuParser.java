/*
 * Turns menu XML text into a tree of TreeNode objects. parse builds a DOM from a string and keeps
 * it in the document field, and getRecords walks that stored document, so parse must succeed
 * first. parseNode recurses depth-first: it copies each element's attributes into a TreeNode, adds
 * that node to its parent's children and descends only into folders.
 */
package com.ixtatix.instantphr.iphr.database;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.ixtatix.instantphr.iphr.model.TreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MenuParser {
	/**
	 * Assigned only when parse succeeds; a failed parse leaves the earlier document in place.
	 */
	Document document=null;

	private static final String logTag = "MenuParser";
	public Document parse(String in) {
		Document doc = null;

		DocumentBuilder builder;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Configuration, XML and read errors are all logged and turned into a null return instead
		// of an exception.
		try {
			builder = factory.newDocumentBuilder();

			InputSource is = new InputSource();;
			is.setCharacterStream(new StringReader(in));
			doc = builder.parse(is);
		} catch (ParserConfigurationException error) {
			Log.e("Error: ", error.getMessage());
			return null;
		} catch (SAXException error) {
			Log.e("Error: ", error.getMessage());
			return null;
		} catch (IOException error) {
			Log.e("Error: ", error.getMessage());
			return null;
		}
		
		

		document = doc;
		return doc;
	}
	
		/**
		 * Builds a new "Root" holder for each element child of the root element and replaces
		 * records each time, so the result holds the items under the last such element. Example:
		 * <Menu><Item isFolder="1" URL="a" Name="A"><Item isFolder="0" URL="b"
		 * Name="B"/></Item></Menu> returns [A], and A.children is [B].
		 */
		public List<TreeNode> getMenuItems() {

		List<TreeNode> records = new ArrayList<TreeNode>();
		

		// item(0) is the document element; its whitespace text children are skipped by the element
		// check below.
		NodeList childnodes = document.getChildNodes().item(0)
				.getChildNodes();

		
		Log.d("ChildNodes-Length", String.valueOf(childnodes.getLength()));

		for (int i = 0; i < childnodes.getLength(); i++) {
			if (childnodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				TreeNode parent = new TreeNode();
				parent.children = new ArrayList<TreeNode>();
				parent.label = "Root";
				parent.pageHeading="Root";
				Log.d("Node " + childnodes.item(i).getNodeName(), logTag);
				
				parseNode(childnodes.item(i), parent);
				records=parent.children;
			}
		}

		return records;

	}
		
	/**
	 * Every element needs isFolder, URL and Name, because getAttributeNode returns null for a
	 * missing one and getNodeValue then throws NullPointerException. A non-element node adds
	 * nothing.
	 */
	public void parseNode(Node node,TreeNode parent) {
		TreeNode currentNode = new TreeNode();
		

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element element = (Element) node;
			String isFolder = element.getAttributeNode("isFolder").getNodeValue();

			// Only the exact value "1" marks a folder, and the flag is stored in isFolder.
			currentNode.isFolder = isFolder.equals("1");
			

			String url = element.getAttributeNode("URL").getNodeValue();

			currentNode.url = url;
			
			String label = element.getAttributeNode("Name").getNodeValue();
			
			currentNode.label=label;
			currentNode.parent=parent;
			if (element.getAttributeNode("imgUrl") != null)
				currentNode.imageUrl = element.getAttributeNode("imgUrl")
						.getValue();
			if (element.getAttributeNode("isExternalUrl") != null)
				currentNode.isExternalUrl = Integer.parseInt(element
						.getAttributeNode("isExternalUrl").getValue());
			if (element.getAttributeNode("PageHeading") != null) {
				currentNode.pageHeading = element.getAttributeNode("PageHeading")
						.getNodeValue();

				Log.d(logTag, "Paged heading "+ currentNode.pageHeading);

			}
			
			Log.d(String.format(" %s  %s ",currentNode.label,currentNode.url), logTag);
							parent.children.add(currentNode);
			
			// The node is added before its children are parsed, so the tree keeps document order.
			// Only folders get a children list and are descended into.
			if (currentNode.isFolder) {
				currentNode.children=new ArrayList<TreeNode>();
				if (node.getChildNodes() != null) {

					NodeList nodeList = node.getChildNodes();

					for (int i = 0; i < nodeList.getLength(); i++) {
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							parseNode(nodeList.item(i),currentNode);

						}

					}

				}
			}

		}

	}
}
