package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A machine of mc_machine_entity, such as the one an environment's app store or static resources
 * live on.
 */
public class Machine {
    private final String ip;

    public Machine(DynamicObject machine) {
        this.ip = machine.getString("ip");
    }

    public String getIp() {
        return ip;
    }
}
