package kd.bos.mc.mode;

/**
 * A configuration key and its value, with what a comparison found for it: the value already
 * deployed, the kind of change ("0" new, "1" modified, "2" deleted), the config number and type.
 */
public class Pair<K, V> {
    private K key;
    private V value;
    private V oldValue;
    private String modifyType;
    private String configNumber;
    private String configType;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    public void setOldValue(V oldValue) {
        this.oldValue = oldValue;
    }

    public String getModifyType() {
        return modifyType;
    }

    public void setModifyType(String modifyType) {
        this.modifyType = modifyType;
    }

    public void setConfigNumber(String configNumber) {
        this.configNumber = configNumber;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public Pair<K, V> copy() {
        Pair<K, V> pair = new Pair<>(key, value);
        pair.oldValue = oldValue;
        pair.modifyType = modifyType;
        pair.configNumber = configNumber;
        pair.configType = configType;
        return pair;
    }
}
