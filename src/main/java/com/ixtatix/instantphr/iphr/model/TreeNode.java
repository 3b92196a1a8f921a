package com.ixtatix.instantphr.iphr.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    public String label;
    public String id;
    public String code;
    public String text;
    public Integer order;
    public boolean selected;
    public TreeNode parent;
    public List<TreeNode> children = new ArrayList<>();
}
