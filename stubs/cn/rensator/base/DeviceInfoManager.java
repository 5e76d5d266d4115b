// Stand-in for the device vendor's base library: the GPIO lines of the LoRa radio module. It records
// whether the module is powered and which mode it was switched to.
package cn.rensator.base;

public class DeviceInfoManager {
    private static final DeviceInfoManager INSTANCE = new DeviceInfoManager();

    public final GpioController gpioController = new GpioController();

    public static DeviceInfoManager getInstance() {
        return INSTANCE;
    }

    public enum LoraMode {
        CONFIG, RECEIVE
    }

    public static class GpioController {
        private volatile boolean loraOpen;
        private volatile LoraMode loraMode;

        public void openLora() {
            loraOpen = true;
        }

        public void changeLoraToConfigModel() {
            loraMode = LoraMode.CONFIG;
        }

        public void changeLoraToReceiveModel() {
            loraMode = LoraMode.RECEIVE;
        }

        public boolean isLoraOpen() {
            return loraOpen;
        }

        public LoraMode getLoraMode() {
            return loraMode;
        }
    }
}
