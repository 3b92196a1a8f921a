/*
 * Serializable node of a labelled tree. Each node has public fields, a parent link and a mutable
 * child list that starts empty.
 */
package com.ixtatix.instantphr.iphr.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    public String label;
    public String pageHeading;
    public String url;
    public String imageUrl;
    public Integer isExternalUrl;
    public boolean isFolder;
    public TreeNode parent;
    public List<TreeNode> children = new ArrayList<>();
}
