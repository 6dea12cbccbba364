package kd.bos.mc.permit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;

/**
 * Roots and branches of the permission trees: the catalogue root with its cluster and tenant
 * branches (whose ids the permission nodes name as parent), and the root of a user's current
 * permissions.
 */
public class PermTreeUtil {
    public static final String ROOT_ID = "permit_root_node#";
    public static final String CURR_ROOT_ID = "current_root_node#";
    public static final String CLUSTER_ID = "permit_cluster_node#";
    public static final String TENANT_ID = "permit_tenant_node#";

    private PermTreeUtil() {
    }

    public static TreeNode createRootNode() {
        return new TreeNode("", ROOT_ID, ResManager.loadKDString("全部权限", "PermTreeUtil_0", "bos-mc-core"), true);
    }

    public static TreeNode createCurrRootNode() {
        return new TreeNode("", CURR_ROOT_ID, ResManager.loadKDString("当前权限", "PermTreeUtil_1", "bos-mc-core"), true);
    }

    public static TreeNode createClusterNode() {
        return new TreeNode(ROOT_ID, CLUSTER_ID, ResManager.loadKDString("集群管理", "PermTreeUtil_2", "bos-mc-core"), false);
    }

    public static TreeNode createTenantNode() {
        return new TreeNode(ROOT_ID, TENANT_ID, ResManager.loadKDString("租户管理", "PermTreeUtil_3", "bos-mc-core"), false);
    }
}
