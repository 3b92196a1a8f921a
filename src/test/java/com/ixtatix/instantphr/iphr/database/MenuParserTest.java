/*
 * Checks that MenuParser turns menu XML into a tree of TreeNode items, nesting each Item inside
 * its folder Item. It keeps attributes such as Name, URL, imgUrl, PageHeading and isExternalUrl,
 * and parse returns null for malformed XML.
 */
package com.ixtatix.instantphr.iphr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtatix.instantphr.iphr.model.TreeNode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuParserTest {
    @Test
    public void foldersHoldTheirItemsInDocumentOrder() {
        MenuParser parser = new MenuParser();
        // One folder holding two leaf items. The leaves must come back as its children in the
        // order they appear.
        parser.parse("<Menu><Item isFolder=\"1\" URL=\"\" Name=\"Records\" PageHeading=\"My records\">"
                + "<Item isFolder=\"0\" URL=\"/labs\" Name=\"Labs\" isExternalUrl=\"0\"/>"
                + "<Item isFolder=\"0\" URL=\"/inbox\" Name=\"Inbox\" imgUrl=\"/i.png\"/>"
                + "</Item></Menu>");
        List<TreeNode> items = parser.getMenuItems();

        assertEquals(1, items.size());
        TreeNode folder = items.get(0);
        assertTrue(folder.isFolder);
        assertEquals("My records", folder.pageHeading);
        assertEquals(2, folder.children.size());
        assertEquals("Labs", folder.children.get(0).label);
        // isExternalUrl is held as an Integer, so it is compared with a boxed 0.
        assertEquals(Integer.valueOf(0), folder.children.get(0).isExternalUrl);
        assertFalse(folder.children.get(1).isFolder);
        assertEquals("/inbox", folder.children.get(1).url);
        assertEquals("/i.png", folder.children.get(1).imageUrl);
    }

    @Test
    public void badXmlGivesNoDocument() {
        // An unclosed tag makes the document unreadable.
        assertNull(new MenuParser().parse("<Menu><Item"));
    }
}
