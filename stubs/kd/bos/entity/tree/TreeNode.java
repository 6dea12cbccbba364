/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree shown on a form: its parent's id, its id, its text and its children (no opened state kept). */
public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String parentid, String id, String text) {
        this(parentid, id, text, false);
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        children.addAll(nodes);
    }

    /** The ids from this node down to the node of the given id; empty when it is not below. */
    public List<String> getChildPath(String targetId) {
        List<String> path = new ArrayList<>();
        if (id.equals(targetId)) {
            path.add(id);
            return path;
        }
        for (TreeNode child : children) {
            path = child.getChildPath(targetId);
            if (!path.isEmpty()) {
                path.add(0, id);
                return path;
            }
        }
        return path;
    }
}
