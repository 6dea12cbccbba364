/*
 * Checks PermType's code lookups, labels and the trees built from codes. Codes match exactly, and
 * unknown or differently cased ones map to ERROR. The catalogue tree has a cluster and a tenant
 * node with their permissions in fixed order. toTreeNode builds a tree under current_root_node#
 * from the given codes only.
 */
package kd.bos.mc.permit.type;

import kd.bos.entity.tree.TreeNode;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Permission codes, their labels and the permission trees. */
public class PermTypeTest {

    /**
     * Comma-joined ids of a node's direct children.
     */
    private static String ids(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getId).collect(Collectors.joining(","));
    }

    @Test
    public void codesAndDescriptions() {
        assertEquals(PermType.TENANT_DELETE, PermType.fromCode("tenant#delete"));
        assertEquals(PermType.ERROR, PermType.fromCode("Cluster#view"));
        // Labels come back in input order, and an unknown code gives the text ERROR in its place.
        assertEquals(Arrays.asList("消息广播", "删除", "ERROR"),
                PermType.getDescFromCode(Arrays.asList("cluster#broadcast", "tenant#delete", "cluster#start")));
    }

    @Test
    public void catalogueTree() {
        TreeNode root = PermType.getTreeNodes();
        assertEquals("permit_cluster_node#,permit_tenant_node#", ids(root));
        assertEquals("cluster#view,cluster#modify,cluster#delete,cluster#deploy,cluster#update,cluster#broadcast",
                ids(root.getChildren().get(0)));
        assertEquals("tenant#view,tenant#modify,tenant#delete", ids(root.getChildren().get(1)));
        assertEquals("permit_tenant_node#", root.getChildren().get(1).getChildren().get(0).getParentid());
    }

    @Test
    public void treeOfGivenCodes() {
        // tenant#x becomes an ERROR node under the tenant group; "other", with neither prefix,
        // adds no node under the tenant group.
        List<String> codes = Arrays.asList("tenant#delete", "cluster#view", "tenant#x", "other");
        TreeNode root = PermType.toTreeNode(codes);
        assertEquals("current_root_node#", root.getId());
        assertEquals("permit_cluster_node#,permit_tenant_node#", ids(root));
        assertEquals("tenant#delete,ERROR", ids(root.getChildren().get(1)));
        assertEquals("租户管理", root.getChildren().get(1).getText());
        // With only a tenant code, the tenant node is the first child, so a group without codes is
        // left out.
        assertEquals("permit_tenant_node#", PermType.toTreeNode(codes.subList(0, 1)).getChildren().get(0).getId());
        // An empty code list gives a root without children.
        assertTrue(PermType.toTreeNode(Collections.emptyList()).getChildren().isEmpty());
    }
}
