/*
 * Defines the cluster and tenant permission kinds, each pairing a localized label with a
 * "scope#action" code, and turns codes into labels or permission trees. fromCode and
 * getDescFromCode scan every constant for an exact code match and fall back to ERROR. getTreeNodes
 * builds the full catalogue tree under roots made by PermTreeUtil. toTreeNode builds a tree of
 * only the given codes, adding a cluster or tenant branch only when at least one code of that
 * scope appears.
 */
package kd.bos.mc.permit.type;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mc.permit.PermTreeUtil;

/**
 * 权限类型
 *
 */
public enum PermType {
    //集群权限
    CLUSTER_VIEW(ResManager.loadKDString("查看","PermType_0","bos-mc-core",new Object[0]),"cluster#view"),
    CLUSTER_MODIFY(ResManager.loadKDString("修改","PermType_1","bos-mc-core",new Object[0]),"cluster#modify"),
    CLUSTER_DELETE(ResManager.loadKDString("删除","PermType_2","bos-mc-core",new Object[0]),"cluster#delete"),
    CLUSTER_DEPLOY(ResManager.loadKDString("发布","PermType_3","bos-mc-core",new Object[0]),"cluster#deploy"),
    CLUSTER_UPDATE(ResManager.loadKDString("升级","PermType_4","bos-mc-core",new Object[0]),"cluster#update"),
    CLUSTER_BROADCAST(ResManager.loadKDString("消息广播","PermType_5","bos-mc-core",new Object[0]),"cluster#broadcast"),
    //租户权限
    TENANT_VIEW(ResManager.loadKDString("查看","PermType_0","bos-mc-core",new Object[0]),"tenant#view"),
    TENANT_MODIFY(ResManager.loadKDString("修改","PermType_1","bos-mc-core",new Object[0]),"tenant#modify"),
    TENANT_DELETE(ResManager.loadKDString("删除","PermType_2","bos-mc-core",new Object[0]),"tenant#delete"),

    /**
     * Fallback for unknown codes; its code starts with neither "cluster" nor "tenant", so
     * getTreeNodes never places it in the tree.
     */
    ERROR("ERROR","ERROR");
    private String desc;

    private String code;
    /**
     * The arguments are label first, then code, so new constants must follow that order.
     */
    PermType(String desc,String code){this.code = code;this.desc=desc;}
    public String getDesc(){return this.desc;}
    public String getCode(){
        return this.code;
    }

    /**
     * 通过CODE 转换对应的权限类型
     */
    public static PermType fromCode(String code)
    {
        for(PermType value:PermType.values())
        {
            // Matching is exact and case-sensitive, and a null code throws NullPointerException;
            // labels such as "查看" repeat across scopes, so only the code identifies a constant.
            if(code.equals(value.getCode()))
            {
                return value;
            }
        }
        // For example "cluster#view" gives CLUSTER_VIEW, while "cluster#start" gives ERROR.
        return ERROR;
    }

    public static String getDescFromCode(String code)
    {
        for(PermType value:PermType.values())
        {
            if(code.equals(value.getCode()))
            {
                return value.getDesc();
            }
        }
        // Unknown codes yield the literal label "ERROR".
        return ERROR.getDesc();
    }

    public static List<String> getDescFromCode(List<String> codes)
    {
        // Keeps the input order and size, so ["tenant#delete","x"] gives the delete label followed
        // by "ERROR".
        return codes.stream().map(PermType::getDescFromCode).collect(Collectors.toList());
    }

    public static TreeNode getTreeNodes()
    {
        TreeNode rootNode = PermTreeUtil.createRootNode();
        TreeNode clusterNode = PermTreeUtil.createClusterNode();
        TreeNode tenantNode  = PermTreeUtil.createTenantNode();

        // Children follow declaration order, so the cluster branch lists view, modify, delete,
        // deploy, update, broadcast.
        for(PermType value:values())
        {
            if(value.getCode().startsWith("tenant"))
            {
                tenantNode.addChild(new TreeNode(PermTreeUtil.TENANT_ID,value.getCode(),value.getDesc(),false));
            }else if(value.getCode().startsWith("cluster"))
            {
                clusterNode.addChild(new TreeNode(PermTreeUtil.CLUSTER_ID,value.getCode(),value.getDesc(),false));
            }
        }
        // The cluster branch always comes before the tenant branch, and both are added even though
        // they are built independently.
        rootNode.addChild(clusterNode);
        rootNode.addChild(tenantNode);
        return rootNode;
    }
    public static TreeNode toTreeNode(List<String> nodes){
        TreeNode root = PermTreeUtil.createCurrRootNode();
        List<TreeNode> tenantNodes = new ArrayList<>();
        List<TreeNode> clusterNodes = new ArrayList<>();
        boolean addCluster = false,addTenant = false;
        // A code with a scope prefix but no matching constant, for example "tenant#x", still adds
        // an ERROR node under the tenant branch; duplicate codes give duplicate nodes.
        for(String node : nodes){
            if(node.startsWith("tenant")){
                addTenant = true;
                PermType permType = PermType.fromCode(node);
                tenantNodes.add(new TreeNode(PermTreeUtil.TENANT_ID,permType.getCode(),permType.getDesc(),false));
            }
            if(node.startsWith("cluster")){
                addCluster = true;
                PermType permType = PermType.fromCode(node);
                clusterNodes.add(new TreeNode(PermTreeUtil.CLUSTER_ID,permType.getCode(),permType.getDesc(),false));
            }
        }
        // An empty list returns the bare root from createCurrRootNode with no branches.
        if(addCluster){
            TreeNode cNode = new TreeNode(PermTreeUtil.CURR_ROOT_ID,PermTreeUtil.CLUSTER_ID,ResManager.loadKDString("集群管理","PermType_6","bos-mc-core", new Object[0]),false);
            cNode.addChildren(clusterNodes);
            root.addChild(cNode);
        }
        if(addTenant){
            TreeNode tNode = new TreeNode(PermTreeUtil.CURR_ROOT_ID,PermTreeUtil.TENANT_ID,ResManager.loadKDString("租户管理","PermType_7","bos-mc-core", new Object[0]),false);
            tNode.addChildren(tenantNodes);
            root.addChild(tNode);
        }
        return root;
    }
}
