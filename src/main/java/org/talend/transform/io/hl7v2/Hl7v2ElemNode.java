/*
 * Models one node in a tree that describes the structure of an HL7 v2 message. A node holds its
 * name, a path that tells it apart from siblings with the same name, an Avro location string,
 * occurrence and size limits, and its child nodes. A child is built with the four-argument
 * constructor, which works out its path from the children the parent holds at that moment. The
 * caller must then add the child with addChild. Adding each sibling before building the next one
 * is what makes the sibling indexes count up.
 */
package org.talend.transform.io.hl7v2;

import java.util.LinkedList;
import java.util.List;

public class Hl7v2ElemNode {

    /**
     * The name of the elements. In HL7 world, it may be a combination of segment name and index
     */
    private final String _name;

    /**
     * Holds the name after the first colon, so "ns:PID" gives "PID". When the name has no colon,
     * it holds the whole name.
     */
    private String _elemLocalName;

    /**
     * An xpath similar path, which can be helpful to identify a unique path, particularly for data in HL7 spec.
     */
    private final String _identifyingPath;

    private final String _avroLoc;

    private Hl7v2ElemNode _parent;

    private List<Hl7v2ElemNode> _children = new LinkedList<Hl7v2ElemNode>();

    /**
     * Both size bounds stay at -1 until their setters are called.
     */
    private int _minSize = -1;

    private int _maxSize = -1;

    private int _occurMinTimes = 1; // required

    private int _occurMaxTimes = 1; // not repeating

    /**
     * Check the definition from hl7 grammar to determine whether if the node could have zero or more (>1) occurrence
     */
    private boolean _canIterNotRoot;

    /**
     * Stays 0 for nodes built without the four-argument constructor.
     */
    private int sequenceId = 0;

    private boolean _groupContainer;

    /**
     * Builds a root node. The parent stays null, so isRoot is true, and the path is the name after
     * a leading slash, so "MSG" gives "/MSG".
     */
    public Hl7v2ElemNode(String name, String avroLoc) {
        this(name, avroLoc, "/" + name);
    }

    /**
     * Does not add itself to the parent; the caller does that after this call. The path index
     * therefore counts only the siblings added before this node.
     */
    public Hl7v2ElemNode(int sequenceId, String name, Hl7v2ElemNode parent, String avroLoc) {
        this(name, avroLoc, getIdentifyingPath(name, parent));
        this._parent = parent;
        this.sequenceId = sequenceId;
    }

    /**
     * The parent is left null here, so a node built only through this constructor counts as a
     * root.
     */
    public Hl7v2ElemNode(String name, String avroLoc, String identifyingPath) {
        this._name = name;
        this._elemLocalName = getLocalPart(this._name);
        this._avroLoc = avroLoc;
        this._identifyingPath = identifyingPath;
    }

    /**
     * Children are printed through their own toString, so the text covers the whole subtree.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[" + this._name + "]");
        sb.append("SeqId:" + this.sequenceId);
        sb.append(" Path:" + this._identifyingPath);
        sb.append(" OccursMin/Max:" + this._occurMinTimes + "/" + this._occurMaxTimes);
        sb.append(" GroupContainer:" + this._groupContainer);
        sb.append(" Children:" + this._children.toString());
        return sb.toString();
    }

    /**
     * Counts the children already on the parent that have the same name, and adds a one-based
     * index only when at least one exists. With parent path "/MSG" and no PID child yet, the
     * result is "/MSG/PID". With one PID child already added, i is 1 and the result is
     * "/MSG/PID[2]". The first occurrence never gets "[1]". A null parent throws
     * NullPointerException.
     */
    private static String getIdentifyingPath(String name, Hl7v2ElemNode parent) {
        int i = 0;
        if (parent._children != null) {
            for (Hl7v2ElemNode child : parent._children) {
                if (child._name.equals(name)) {
                    i++;
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append(parent._identifyingPath).append("/").append(name);
        builder.append((i > 0) ? "[" + (i + 1) + "]" : "");
        return builder.toString();
    }

    private String getLocalPart(String string) {
        int pos = string.indexOf(':');
        if (pos > -1) {
            return string.substring(pos + 1);
        } else {
            return string;
        }
    }

    public String getName() {
        return this._name;
    }

    public String getLocalName() {
        return this._elemLocalName;
    }

    public String getIdentifyingPath() {
        return this._identifyingPath;
    }

    /**
     * Returns the live list, so any change made through it alters this node.
     */
    public List<Hl7v2ElemNode> getChildren() {
        return this._children;
    }

    public Hl7v2ElemNode getChildAt(int i) {
        return this._children.get(i);
    }

    public void addChild(Hl7v2ElemNode child) {
        this._children.add(child);
    }

    /**
     * Always false in this class.
     */
    public boolean containsValues() {
        return false;
    }

    public void setCanIterNotRoot(boolean canIterNotRoot) {
        this._canIterNotRoot = canIterNotRoot;
    }

    public boolean canIterNotRoot() {
        return this._canIterNotRoot;
    }

    public boolean isRoot() {
        boolean isRoot = false;
        if (this._parent == null) {
            isRoot = true;
        }
        return isRoot;
    }

    /**
     * A root node can always iterate; any other node can iterate only when canIterNotRoot has been
     * set to true.
     */
    public boolean canIter() {
        boolean canIter = true;
        if (!canIterNotRoot() && !isRoot()) {
            canIter = false;
        }
        return canIter;
    }

    public void setGroupContainer(boolean groupContainer) {
        this._groupContainer = groupContainer;
    }

    public boolean isGroupContainer() {
        return this._groupContainer;
    }

    public int getMinSize() {
        return this._minSize;
    }

    public void setMinSize(int minSize) {
        this._minSize = minSize;
    }

    public int getMaxSize() {
        return this._maxSize;
    }

    public void setMaxSize(int maxSize) {
        this._maxSize = maxSize;
    }

    public void setOccurMinTimes(int occurMinTimes) {
        this._occurMinTimes = occurMinTimes;
    }

    public int getOccurMinTimes() {
        return this._occurMinTimes;
    }

    public void setOccurMaxTimes(int occurMaxTimes) {
        this._occurMaxTimes = occurMaxTimes;
    }

    public int getOccurMaxTimes() {
        return this._occurMaxTimes;
    }

}
