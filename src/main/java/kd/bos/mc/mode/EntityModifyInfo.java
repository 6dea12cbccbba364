package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The changed fields of one entity: each with its value before and after (none before an add,
 * none after a delete), and the operation's flag. Its text lists the changes, one
 * "field: old -> new" each, and is empty when nothing changed.
 */
public class EntityModifyInfo {
    private final String flag;
    private final List<FieldModify> fieldModifies = new ArrayList<>();

    public EntityModifyInfo(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }

    public List<FieldModify> getFieldModifies() {
        return fieldModifies;
    }

    public List<String> getModifyFields() {
        return fieldModifies.stream().map(FieldModify::getField).collect(Collectors.toList());
    }

    public void addFieldModify(String field, Object oldValue, Object newValue) {
        fieldModifies.add(new FieldModify(field, oldValue, newValue));
    }

    @Override
    public String toString() {
        return fieldModifies.stream().map(m -> m.getField() + ": " + m.getOldValue() + " -> " + m.getNewValue())
                .collect(Collectors.joining("; "));
    }

    public static class FieldModify {
        private final String field;
        private final Object oldValue;
        private final Object newValue;

        FieldModify(String field, Object oldValue, Object newValue) {
            this.field = field;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public String getField() {
            return field;
        }

        public Object getOldValue() {
            return oldValue;
        }

        public Object getNewValue() {
            return newValue;
        }
    }
}
