/*
 * Builds and publishes one properties text per tenant that lists the business Elasticsearch
 * connections configured for each of the tenant's data centers. Callers must set tenantId and
 * tenantAlias before doDeploy, because getValues reads the id and the file name is built from the
 * alias. getValues walks the tenant's data centers, loads each center's mc_es_biz records through
 * get, and turns each record into a JSON object. The result is one "key=array" line per data
 * center.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.entity.ESBizEntity;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.slf4j.Logger;

public class ESBizDeployer extends AbstractCoreDeployer {

    private long tenantId;
    private String tenantAlias;
    /**
     * The tenant alias fills the placeholder, so alias "t1" gives the file name
     * "es.biz.t1.properties".
     */
    private static final String PROP_NAME = "es.biz.%s.properties";
    private static final Logger LOGGER = LoggerBuilder.getLogger(AbstractCoreDeployer.class);

    public ESBizDeployer(McDeploySender sender) {
        super(sender);
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public void setTenantAlias(String tenantAlias) {
        this.tenantAlias = tenantAlias;
    }

    @Override
    public Set<String> initCustomKeys() {

        return super.initCustomKeys();
    }

    @Override
    public void doDeploy() throws Exception {

        String prop = String.format(PROP_NAME, tenantAlias);
        // Each data center contributes one line, and the lines are joined with newlines into a
        // single properties text.
        doDeploy(prop, String.join("\n", getValues()));
    }

    private List<String> getValues() {

        DynamicObjectCollection dcs = DataCenterService.getDataCenterBaseInfo(tenantId);
        List<String> keyValues = new ArrayList<>(dcs.size());
        for (DynamicObject dc : dcs) {
            long dcId = dc.getLong("id");
            // The key carries the data center id, so id 100 gives "es_biz_100_list". A center with
            // no records still gets a line, "es_biz_100_list=[]".
            String key = String.format("es_biz_%s_list", dcId);
            DynamicObject[] esList = get(dcId);
            JSONArray esValues = new JSONArray();
            for (DynamicObject o : esList) {
                JSONObject json = new JSONObject();
                DynamicObject es = o.getDynamicObject("es");
                json.put("number", o.get("number"));
                json.put("host", es.getString("host"));
                json.put("port", es.getString("port"));
                json.put("userName", es.getString("username"));
                json.put("passwd", es.getString("password"));
                json.put("schema", es.getString("schema"));
                json.put("urls", es.getString("urls"));
                String params = o.getString("params");
                // The stored params are a JSON array of objects that is flattened into one object,
                // with later duplicate keys overwriting earlier ones: [{"a":1},{"b":2}] becomes
                // {"a":1,"b":2}. This parse runs outside the try, so malformed JSON propagates out
                // of doDeploy, while empty or unset params give an empty object.
                JSONArray list = JSONArray.parseArray(params);
                if (list == null) {
                    list = new JSONArray();
                }
                JSONObject mergedParams = new JSONObject(list.size());
                try {
                    for (Object p : list) {
                        mergedParams.putAll((JSONObject) p);
                    }
                } catch (Exception ex) {
                    // If an element is not a JSON object, the error is logged and whatever was
                    // merged before it is still published.
                    LOGGER.error(String.format(ResManager.loadKDString("转换业务ES参数失败：%s", "ESBizDeployer_0", "bos-mc-core", new Object[0]), ex.getMessage()));
                }
                json.put("params", mergedParams);
                esValues.add(json);
            }
            keyValues.add(String.format("%s=%s", key, esValues.toJSONString()));
        }
        return keyValues;
    }

    /**
     * Loads every ESBizEntity field of the mc_es_biz records whose "dc" equals the given data
     * center id.
     */
    public static DynamicObject[] get(long dcId) {

        return BusinessDataServiceHelper.load(
                "mc_es_biz",
                EntityUtils.getAllFieldStr(ESBizEntity.class),
                new QFilter[]{new QFilter("dc", "=", dcId)});
    }
}
