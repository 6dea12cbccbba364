package kd.bos.mc.upgrade;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Blue-green clusters: a blue cluster is flagged bgcluster and names its green cluster; the
 * green cluster is flagged isgreencluster.
 */
public class BGUtils {
    private static final String ENTITY = "mc_environment_entity";

    private BGUtils() {
    }

    /**
     * The blue cluster of a green cluster, or the cluster itself when it is not green. With
     * strict set, a green cluster that no blue cluster names is an UpdateException; without it
     * the green cluster's own id is returned.
     */
    public static Long getBlueClusterId(Long clusterId, boolean strict) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "id,isgreencluster",
                new QFilter[]{new QFilter("id", "=", clusterId)});
        if (Objects.isNull(env) || !env.getBoolean("isgreencluster")) {
            return clusterId;
        }
        DynamicObject blue = QueryServiceHelper.queryOne(ENTITY, "id",
                new QFilter[]{new QFilter("greencluster", "=", clusterId)});
        if (Objects.nonNull(blue)) {
            return blue.getLong("id");
        }
        if (strict) {
            throw new UpdateException("no blue cluster for green cluster " + clusterId);
        }
        return clusterId;
    }

    /**
     * The id of the cluster's green cluster, or 0 when it has none.
     */
    public static long isExistGreenCluster(long clusterId) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "id,greencluster",
                new QFilter[]{new QFilter("id", "=", clusterId)});
        return Objects.isNull(env) ? 0L : env.getLong("greencluster");
    }
}
