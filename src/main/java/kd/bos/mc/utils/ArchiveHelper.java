/*
 * Exports selected fields of an entity's rows as a JSON file in the attachment file service.
 * Callers set it up through the constructor and setters, then call run: getContent builds a JSON
 * array with the field names first, then one array per row, and the extra object last. The text is
 * optionally encoded, uploaded by upload, and the URL is passed to the AfterUploadHandler. url and
 * fetchSize are filled by run, so their getters mean something only after it. The file is deleted
 * when the handler throws, and run then throws the handler's exception, or after the handler when
 * removeAfterHandle is set.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

public class ArchiveHelper implements Runnable {

    private String entityName;

    private String[] fields;

    private QFilter[] filters = null;

    private boolean encrypted = false;

    /**
     * run calls this without a null check; if it is unset, the uploaded file is deleted and the
     * NullPointerException reaches the caller.
     */
    private AfterUploadHandler afterUploadHandler;

    /**
     * Row count from the last getContent; stays 0 when the query found nothing.
     */
    private int fetchSize;

    private String filename;

    private String url;

    private boolean removeAfterHandle = false;

    private JSONObject extra = new JSONObject();

    /**
     * Both statics are set once at class load; MC_ID is the account id of the request context
     * current at that moment and becomes the first path segment of every upload.
     */
    private static FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    private static String MC_ID = RequestContext.getOrCreate().getAccountId();

    public ArchiveHelper(String entityName, String[] fields) {
        this.entityName = entityName;
        this.fields = fields;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setExtra(String key, Object value) {
        this.extra.put(key, value);
    }

    public void setAfterUploadHandler(AfterUploadHandler afterUploadHandler) {
        this.afterUploadHandler = afterUploadHandler;
    }

    public void setRemoveAfterHandle(boolean removeAfterHandle) {
        this.removeAfterHandle = removeAfterHandle;
    }

    public String getUrl() {
        return this.url;
    }

    public int getFetchSize() {
        return this.fetchSize;
    }

    @Override
    public void run() {
        // 内容
        String content = getContent();
        // With no rows, nothing is uploaded, the handler is not called and url stays null.
        if (StringUtils.isEmpty(content)) {
            return;
        }
        // 加密
        if (encrypted) {
            content = Encrypters.encode(content);
        }
        // 上传
        this.url = upload(IOUtils.toInputStream(content));
        // 处理
        try {
            this.afterUploadHandler.handle(url);
            if (removeAfterHandle) {
                FILE_SERVICE.delete(url);
            }
        } catch (Exception e) {
            // The handler's exception reaches the caller after the delete.
            FILE_SERVICE.delete(url);
            throw e;
        }
    }

    private String getContent() {
        // The fields are joined into one comma-separated select list, and the same names are then
        // used to read each row back.
        DynamicObjectCollection list = QueryServiceHelper.query(entityName, String.join(",", fields), filters);
        if (list.isEmpty()) {
            return StringUtils.getEmpty();
        }
        this.fetchSize = list.size();
        JSONArray rs = new JSONArray();
        // record header
        rs.add(fields);
        // record rows
        for (DynamicObject dy : list) {
            Object[] data = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                Object value = dy.get(field);
                if (value instanceof String) {
                    // Every String value is passed through Encrypters.decode before export; other
                    // types go into the array unchanged.
                    value = Encrypters.decode((String) value);
                }
                data[i] = value;
            }
            rs.add(data);
        }

        // add extra msg
        rs.add(extra);

        return rs.toJSONString();
    }

    private static String getDefaultName() {
        // Current time in the pattern yyyyMMddHHmmssSSS; the trim branch runs only for names
        // longer than 50 characters.
        String filename = DateUtils.formatDate(new Date(), "yyyyMMddHHmmssSSS");
        // max file name length is 50, trim the part before the suffix
        if (filename.length() > 50) {
            int trimLength = filename.length() - 50;
            int suffixIndex = filename.lastIndexOf('.');
            String suffix = filename.substring(suffixIndex);
            filename = filename.substring(0, filename.length() - trimLength  - suffix.length()) + suffix;
        }
        return filename;
    }

    private String upload(InputStream is) {
        // The generated name is stored in the field, so later runs of the same instance reuse it.
        if (StringUtils.isEmpty(filename)) {
            filename = getDefaultName();
        }
        // generate upload path
        String path = String.format("/%s/%s/%s", MC_ID, entityName, filename);
        // Path has the form /MC_ID/entityName/filename; the service's returned URL is what run
        // stores and passes on.
        return FILE_SERVICE.upload(new FileItem(filename, path, is));
    }

    /**
     * Counts the matching rows through ORM without loading them.
     */
    public static int count(String entityName, QFilter[] filters) {
        ORM orm = ORM.create();
        return orm.count("QueryServiceHelper", entityName, filters);
    }

    /**
     * Receives the URL returned by the upload; throwing from it causes the file to be deleted.
     */
    public interface AfterUploadHandler {
        void handle(String url);
    }
}
