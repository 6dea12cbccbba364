/*
 * Keeps per-environment records of backported patch names in mc_upgrade_records and checks an
 * upgrade's patch set against them. addNewUpgradeRecords writes one record per environment,
 * product, version and upgrade type, and the delete methods remove records by display name.
 * getUpgradeRecords reads records through getRecords and groups display names by environment id.
 * The upgradeRecordValidate methods compare those stored names with a caller-supplied set and
 * return an ErrorCode MC-009-001 listing the stored names the set lacks, or null. exportList
 * writes such a message body to a temporary text file, uploads it as an attachment and returns its
 * URL.
 */
package kd.bos.mc.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.mode.MCFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

public class UpgradeRecordService {

    /**
     * 删除历史升级补丁回迁信息
     * @param envId 环境id
     * @param recordDisplayNames 回迁补丁信息
     * @param upgradeType 升级类型
     */
    public static void deleteUpgradeRecords(long envId, Set<String> recordDisplayNames, String upgradeType) {
        // All three conditions are ANDed, so only records of this environment and upgrade type
        // whose display name is in the given set are deleted.
        QFilter qFilter = new QFilter("envid", "=", envId);
        qFilter.and("displayname", "in", recordDisplayNames);
        qFilter.and("upgradetype", "=", upgradeType);
        DeleteServiceHelper.delete("mc_upgrade_records", qFilter.toArray());
    }

    /**
     * 删除历史升级补丁回迁信息
     * @param upgradeRecords key: 环境id, value: 补丁信息
     * @param upgradeType 升级类型
     */
    public static void deleteUpgradeRecords(Map<Long, Set<String>> upgradeRecords, String upgradeType) {
        // Issues one delete per environment entry, so each environment's names are matched only
        // against its own records.
        for (Map.Entry<Long, Set<String>> item : upgradeRecords.entrySet()) {
            Long envId = item.getKey();
            Set<String> records = item.getValue();
            deleteUpgradeRecords(envId.longValue(), records, upgradeType);
        }
    }

    /**
     * 记录升级产品补丁回迁信息
     * @param envId 环境id
     * @param productId 产品编号
     * @param version 产品版本号
     * @param displayName 补丁名称
     */
    public static void addNewUpgradeRecords(long envId, String productId, String version, String displayName, String upgradeType) {
        // The lookup key leaves out displayname, so an existing record for the same environment,
        // product, version and type is updated in place rather than duplicated.
        QFilter qFilter = new QFilter("envid", "=", envId);
        qFilter.and("productnumber", "=", productId);
        qFilter.and("version", "=", version);
        qFilter.and("upgradetype", "=", upgradeType);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("mc_upgrade_records", qFilter.toArray());
        // No match means a new record is created; the same set calls below then fill either a new
        // or a loaded record.
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_records");
        }
        dynamicObject.set("envid", envId);
        dynamicObject.set("productnumber", productId);
        dynamicObject.set("version", version);
        dynamicObject.set("displayname", displayName);
        dynamicObject.set("upgradetype", upgradeType);
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
    }

    /**
     * 获取对应环境的回迁版本号
     * @param clusterId 环境id
     * @param products 当前安装版本信息
     * @return 回迁补丁信息
     */
    public static Map<Long, Set<String>> getUpgradeRecords(long clusterId, Map<String, String> products, String upgradeType) {
        // Wraps the single id in a one-element list so both overloads share the same query and
        // grouping.
        return getUpgradeRecords(Collections.singletonList(Long.valueOf(clusterId)), products, upgradeType);
    }

    /**
     * 获取升级补丁回迁版本号
     * @param clusterIds 环境id
     * @param products 产品版本信息
     * @return key: 环境id, value: 回迁补丁信息
     */
    public static Map<Long, Set<String>> getUpgradeRecords(List<Long> clusterIds, Map<String, String> products, String upgradeType) {
        DynamicObject[] dynamicObjects = getRecords(clusterIds, products, upgradeType);
        // The empty result is Collections.emptyMap(), which cannot be modified, so callers must
        // not add to it.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return Collections.emptyMap();
        }
        // The result holds only environments that have at least one matching record; environments
        // without records are absent rather than mapped to empty sets.
        Map<Long, Set<String>> result = new HashMap<>(clusterIds.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            long envId = dynamicObject.getLong("envid");
            // Display names are gathered into a set per environment, so a name stored on several
            // records for one environment appears once.
            Set<String> records = result.computeIfAbsent(envId, x -> new HashSet<>());
            records.add(dynamicObject.getString("displayname"));
        }
        return result;
    }

    /**
     * 校验当前环境回迁补丁与历史回迁补丁是否一致
     * @param clusterId 环境id
     * @param products 组件+dc的安装版本信息
     * @param upgradeRecords 上次升级回迁补丁信息
     * @return 异常信息
     */
    public static ErrorCode upgradeRecordValidate(long clusterId, Map<String, String> products, Set<String> upgradeRecords, String upgradeType) {
        // The query is limited to this one cluster id, so a non-empty result has only that id as
        // key, which the private overload relies on.
        Map<Long, Set<String>> records = getUpgradeRecords(clusterId, products, upgradeType);
        return upgradeRecordValidate(upgradeRecords, records, clusterId);
    }

    /**
     * 校验dc回迁补丁 和历史环境dc回迁补丁是否一致
     * @param dcs dc列表
     * @param dcProducts dc产品版本信息
     * @param upgradeRecords 历史环境回迁补丁信息
     * @return 异常信息
     */
    public static ErrorCode upgradeRecordValidate(List<Long> dcs, Map<String, String> dcProducts, Set<String> upgradeRecords) {
        // The upgrade type is fixed to "dc" here, unlike the single-environment overload, which
        // takes it from the caller.
        Map<Long, Set<String>> records = getUpgradeRecords(dcs, dcProducts, "dc");
        if (records.isEmpty()) {
            return null;
        }

        // Data centres whose stored names are all present in upgradeRecords drop out of this map.
        Map<Long, Set<String>> notMatchRecords = getNotMatchRecords(records, upgradeRecords);
        if (!notMatchRecords.isEmpty()) {
            // Each mismatching data centre becomes one line with its id and comma-joined names,
            // and the lines are separated by "\n\r".
            String upgradeRecordsMsg = notMatchRecords.entrySet().stream()
                    .map(x -> String.format(ResManager.loadKDString("数据中心[%s]-> 安装记录：%s", "RecordValidator_0", "bos-mc-upgrade", new Object[0]),
                            x.getKey(), String.join(",", x.getValue()))).collect(Collectors.joining("\n\r"));
            // The header text ends in a full-width colon and a newline, which exportList later
            // strips away to keep only the listing.
            String message = ResManager.loadKDString("检测到本次升级补丁回迁内容与环境不一致, 请确认后再进行升级：\n", "RecordValidator_1", "bos-mc-upgrade", new Object[0]) +
                    upgradeRecordsMsg;
            return new ErrorCode("MC-009-001", message);
        }
        return null;
    }

    public static String exportList(String fileName, String info) throws Exception {
        // Any previous file of the same name is deleted first, so the text written below replaces
        // it instead of adding to it.
        File file = new MCFile(fileName + ".txt").getFile();
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        // indexOf gives the position of the colon, and +1 moves to the newline, so the substring
        // begins with that newline and trim removes it. If the marker is absent, indexOf returns
        // -1 and the whole text is kept.
        info = info.substring(info.indexOf("：\n") + 1);
        try (FileWriter fw = new FileWriter(file)) {
            fw.write(info.trim());
            fw.flush();
        }

        String upload;
        try (FileInputStream fis = new FileInputStream(file)) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The upload uses fileName without the ".txt" suffix, and the returned path is turned
            // into a full attachment URL below.
            upload = fileService.upload(new FileItem(fileName, file.getPath(), fis));
        } finally {
            // The local file serves only as upload input and is removed once the stream is
            // closed, whether or not the upload succeeded.
            file.delete();
        }
        return UrlService.getAttachmentFullUrl(upload);
    }

    private static ErrorCode upgradeRecordValidate(Set<String> upgradeRecords, Map<Long, Set<String>> records,
                                                   long environmentId) {
        // An empty map means the environment has no stored records, so nothing is compared and the
        // check passes.
        if (records == null || records.isEmpty()) {
            return null;
        }
        // The public caller queried only environmentId, so a non-empty map always has this key and
        // the lookup is not null there.
        Set<String> nowVersion = records.get(environmentId);
        Set<String> notMatchRecords = getNotMatchRecords(nowVersion, upgradeRecords);
        if (!notMatchRecords.isEmpty()) {
            String notHasRecord = String.join(",", notMatchRecords);
            String message = ResManager.loadKDString("检测到本次升级补丁回迁内容与环境不一致, 请确认后再进行升级：\n",
                    "RecordValidator_1",  "bos-mc-upgrade",  new Object[0]) + notHasRecord;
            return new ErrorCode("MC-009-001", message);
        }
        return null;
    }

    /**
     * Returns, per data centre, the stored names missing from installedRecords; a data centre gets
     * an entry only when at least one name is missing.
     */
    private static Map<Long, Set<String>> getNotMatchRecords(Map<Long, Set<String>> currentRecords, Set<String> installedRecords) {
        Map<Long, Set<String>> result = new HashMap<>(currentRecords.size());
        for (Map.Entry<Long, Set<String>> item : currentRecords.entrySet()) {
            Long dcId = item.getKey();
            Set<String> records = item.getValue();
            for (String record : records) {
                if (installedRecords.contains(record)) {
                    continue;
                }
                Set<String> notHasRecords = result.computeIfAbsent(dcId, x -> new HashSet<>());
                notHasRecords.add(record);
            }
        }
        return result;
    }

    /**
     * Set difference: currentRecords minus installedRecords; for example, {p1, p2} minus {p1}
     * gives {p2}.
     */
    private static Set<String> getNotMatchRecords(Set<String> currentRecords, Set<String> installedRecords) {
        Set<String> result = new HashSet<>(currentRecords.size());
        for (String record : currentRecords) {
            if (installedRecords.contains(record)) {
                continue;
            }
            result.add(record);
        }
        return result;
    }

    private static DynamicObject[] getRecords(List<Long> clusterIds, Map<String, String> products, String upgradeType) {
        // Base filter: environment in the given ids and matching upgrade type; product conditions
        // are ANDed on below.
        QFilter qFilter = new QFilter("envid", "in", clusterIds);
        qFilter.and("upgradetype", "=", upgradeType);
        QFilter or = null;
        for (Map.Entry<String, String> item : products.entrySet()) {
            // For each product, a record passes this branch when both its product number and its
            // version differ from the entry; for {A:1.0, B:2.0} this builds (productnumber != A
            // and version != 1.0) or (productnumber != B and version != 2.0).
            QFilter qf = new QFilter("productnumber", "!=", item.getKey());
            qf.and("version", "!=", item.getValue());
            if (or == null) {
                or = qf;
                continue;
            }
            or.or(qf);
        }
        // The product branches are combined with OR among themselves and then ANDed as one group
        // onto the base filter.
        qFilter.and(or);
        // Only envid and displayname are loaded, which is all that getUpgradeRecords reads.
        String fields = String.join(",", "envid", "displayname");
        return BusinessDataServiceHelper.load("mc_upgrade_records", fields, qFilter.toArray());
    }
}
