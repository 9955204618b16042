/*
 * Polls a Modbus device (unit 1) over a serial port and mirrors its holding registers into state
 * beans, posting changed beans on EventBus. open() starts the serial master, and on success the
 * Handler calls startTask(). Each 500 ms tick on the single scheduler thread sends one queued
 * write, then reads the system block, the air quality block and every panel block in turn.
 * UI-facing setters only append ControlInfo writes to controlOrders, and write results come back
 * through the Handler. status is set by every exchange, and repeated failed 15-second windows make
 * the tick ask the Handler to close and reopen the port.
 */
package com.app.devlib.service;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.app.devlib.app.App;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.ModeEleBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempSetBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.models.WeatherInfo;
import com.app.devlib.models.WindSpeedSetBean;
import com.app.devlib.util.Utils;
import com.licheedev.modbus4android.ModbusCallback;
import com.licheedev.modbus4android.param.SerialParam;
import com.serotonin.modbus4j.ModbusConfig;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.msg.ReadHoldingRegistersResponse;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalControlService {
    /**
     * Volatile so that the double-checked lock in get() publishes a fully built instance to other
     * threads.
     */
    private volatile static LocalControlService instance;
    /**
     * Defaults used by open() unless a setter runs before it.
     */
    private String serialPath = "/dev/ttyS1";
    private int baudRate = 9600;
    /**
     * A single thread runs every tick, so the read methods never overlap and can share the scratch
     * buffers and flags below.
     */
    private final ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> scheduledFuture;
    /**
     * Created lazily by the first system or air quality read, and stays null until one of them
     * runs.
     */
    private SystemStateBean systemStateBean;
    /**
     * Register 5 (rdata[4]) from the latest system read. readAirQualityInfo reads the sensor block
     * only while this is above zero.
     */
    private int airQualityCount = 0;
    /**
     * Register 6 (rdata[5]) from the latest system read, giving how many panel blocks
     * readAreagroupInfo sweeps.
     */
    private int panelCount = 0;
    private WeatherBean weatherBean;
    /**
     * Rooms built from each panel's binding text, in order of first appearance. Entries are only
     * added here, and only a group reset clears them.
     */
    private final List<AreaGroupBean> areaGroups = new ArrayList<>();
    /**
     * Group beans keyed by panel base register (4001, 4101, ...), reused across ticks so that
     * updates mutate the same object.
     */
    private final Map<Integer, AreaGroupBean> allGroups = new HashMap<>();
    private final Map<Integer, AreaDetailBean> allDetailDevices = new HashMap<>();
    /**
     * Entries from sys_address.json keyed by city_id. Register 15 (rdata[14]) from the system
     * block selects one.
     */
    private final static Map<String, WeatherInfo> allWeatherInfos = new HashMap<>();
    /**
     * Icon names keyed by id as a string, the same form in which readAreagroupInfo stores a
     * panel's icon number.
     */
    public final static Map<String, String> iconsMap = new HashMap<>();
    /**
     * Start of the current 15-second status window. It is null until the first tick.
     */
    private Long timestamp;
    /**
     * Number of consecutive windows that ended with status false. It returns to 0 on any window
     * ending true.
     */
    private int reCount = 0;
    /**
     * Set true by each successful read and false by each failure, so it reflects the last exchange
     * when a window closes.
     */
    private boolean status = true;
    /**
     * Copy-on-write because UI threads add while the poll thread removes. Orders leave in FIFO
     * order, one per call to realControlOrder.
     */
    private final List<ControlInfo> controlOrders = new CopyOnWriteArrayList<>();
    /**
     * Raised by readSystemInfo when register 7 reads 1, and consumed by readAreagroupInfo later in
     * the same tick.
     */
    private boolean resetGroup = false;
    /**
     * Raised when the sensor count changes, and consumed by readAirQualityInfo in the same tick.
     */
    private boolean resetAirQuality = false;
    /**
     * Decoded registers of the latest read, overwritten by every read. Each parse must therefore
     * finish before the next read. 256 slots cover the largest read of 88.
     */
    private final short[] rdata = new short[256];
    /**
     * Holds one text byte per register, taken from each register's low byte, before decoding as
     * UTF-8.
     */
    private final byte[] tmpdata = new byte[256];

    /**
     * Formats tenths with one decimal: 225 * 0.1 gives "22.5". With no integer digit required, 5 *
     * 0.1 gives ".5".
     */
    private final DecimalFormat df = new DecimalFormat(".0");

    static {
        try {
            // Runs when the class is first used and needs App.instance to be set by then. A
            // JSONException in the city array skips the icon array as well, and is only printed.
            String fileContent = Utils.getContent(App.instance.getBaseContext(), "sys_address.json");
            final JSONArray jsonArray = new JSONArray(fileContent);
            for(int i=0; i<jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                final WeatherInfo weatherInfo = new WeatherInfo();
                weatherInfo.id = jsonObject.getString("id");
                weatherInfo.province = jsonObject.getString("province");
                weatherInfo.city = jsonObject.getString("city");
                weatherInfo.district = jsonObject.getString("district");
                weatherInfo.area_en = jsonObject.getString("area_en");
                weatherInfo.city_id = jsonObject.getString("city_id");
                // A repeated city_id replaces the earlier entry.
                allWeatherInfos.put(weatherInfo.city_id, weatherInfo);
            }
            String iconsContent = "[{\"id\":1,\"icon\":\"ico_air_condition\"},{\"id\":2,\"icon\":\"ico_ammeter\"},{\"id\":3,\"icon\":\"ico_bedroom\"},{\"id\":4,\"icon\":\"ico_children_room\"},{\"id\":5,\"icon\":\"ico_coat_room\"},{\"id\":6,\"icon\":\"ico_curtain\"},{\"id\":7,\"icon\":\"ico_fitness_room\"},{\"id\":8,\"icon\":\"ico_function_room\"},{\"id\":9,\"icon\":\"ico_garage\"},{\"id\":10,\"icon\":\"ico_kitchen\"},{\"id\":11,\"icon\":\"ico_light\"},{\"id\":12,\"icon\":\"ico_living_room\"},{\"id\":13,\"icon\":\"ico_lounge\"},{\"id\":14,\"icon\":\"ico_older_room\"},{\"id\":15,\"icon\":\"ico_restaurant\"},{\"id\":16,\"icon\":\"ico_sensor\"},{\"id\":17,\"icon\":\"ico_stairs_room\"},{\"id\":18,\"icon\":\"ico_store_room\"},{\"id\":19,\"icon\":\"ico_stting_room\"},{\"id\":20,\"icon\":\"ico_study_room\"},{\"id\":21,\"icon\":\"ico_switch\"},{\"id\":22,\"icon\":\"ico_toilet\"},{\"id\":23,\"icon\":\"ico_working_room\"}]";
            final JSONArray iconsArray = new JSONArray(iconsContent);
            for(int i=0; i<iconsArray.length(); i++) {
                final JSONObject jsonObject = iconsArray.getJSONObject(i);
                // Ids are stored as text, so id 1 becomes key "1".
                iconsMap.put(String.valueOf(jsonObject.getInt("id")), jsonObject.getString("icon"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean getStatus() { return status; }

    private LocalControlService() {}

    /**
     * Returns this so that calls chain. The new path only takes effect on the next open().
     */
    public LocalControlService setSerialPath(String serialPath) {
        this.serialPath = serialPath; return this;
    }

    /**
     * Like setSerialPath, this only matters for the next open().
     */
    public LocalControlService setBaudRate(int baudRate) {
        this.baudRate = baudRate; return this;
    }

    /**
     * Double-checked locking, which takes the lock only while instance is still null.
     */
    public static LocalControlService get() {
        if(instance == null) {
            synchronized (LocalControlService.class) {
                if (instance == null) {
                    instance = new LocalControlService();
                }
            }
        }
        return instance;
    }

    /**
     * Resets status so that failures from before the open do not count toward a reconnect. The
     * port is set to 8 data bits, no parity, 1 stop bit, a 1 s timeout and no retries.
     */
    public void open() {
        status = true;
        ModbusConfig.setEnableDataLog(false, false);
        SerialParam param = SerialParam.create(serialPath, baudRate)
                .setDataBits(8)
                .setParity(0)
                .setStopBits(1)
                .setTimeout(1000)
                .setRetries(0);
        // Closes any earlier master first, so the reconnect path starts from a fresh port.
        ModbusManager.get().closeModbusMaster();
        ModbusManager.get().init(param, new ModbusCallback<ModbusMaster>() {
            @Override
            public void onSuccess(ModbusMaster modbusMaster) {
                System.out.println("open serial server success");
                Message msg = new Message();
                // Handler codes: 0 means a write succeeded, 1 a write failed, 2 the port opened,
                // and 3 a reconnect is due.
                msg.arg1 = 2;
                // The poll task is started from the handler only after the port opens. A failed
                // first open only marks status false.
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(Throwable throwable) {
                System.out.println("open serial server failure, exception->" + throwable.getLocalizedMessage());
                status = false;
                // A reopen that fails after a reconnect keeps polling, so the strikes go on and a
                // later reconnect tries again.
                if (scheduledFuture != null && scheduledFuture.isCancelled()) startTask();
            }

            @Override
            public void onFinally() {

            }
        });
    }

    /**
     * Each call schedules a new periodic task and overwrites scheduledFuture. It starts after 500
     * ms and repeats every 500 ms. The queued write goes first, so a user command does not wait
     * behind the reads.
     */
    public void startTask() {
        scheduledFuture = service.scheduleAtFixedRate(() -> {
            realControlOrder(); // 执行真实命令
            readSystemInfo(); // 读取系统信息
            readAirQualityInfo(); // 读取空气质量数据
            readAreagroupInfo(); // 读取分区数据
            // The first tick opens a window. Later ticks close it once more than 15000 ms have
            // passed, sampling status at that moment. Four failing windows in a row, roughly a
            // minute, bring reCount to 4.
            if(timestamp == null) {
                timestamp = System.currentTimeMillis();
            } else if(System.currentTimeMillis() - timestamp > 15000) {
                timestamp = System.currentTimeMillis();
                if(!status) { reCount++; }
                else { reCount = 0; }
            }
            // Sleeps 1 s on the poll thread, then clears the counters before messaging the
            // Handler, so ticks that run before the cancel do not trigger the reconnect again.
            if(reCount >= 4) {
                // 重连控制服务
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                reCount = 0;
                status = true;
                Message msg = new Message();
                msg.arg1 = 3;
                handler.sendMessage(msg);
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels without interrupting, so a tick already running finishes its current exchange before
     * the master closes.
     */
    public void close() {
        // scheduledFuture stays null when the port never opened and polling never started.
        if (scheduledFuture != null) scheduledFuture.cancel(false);
        ModbusManager.get().closeModbusMaster();
    }

    /**
     * Takes the oldest order and writes it as a single register on unit 1. The result goes to the
     * Handler, which runs the callback. It is called once per tick and before each panel read, so
     * writes interleave with long sweeps.
     */
    private void realControlOrder() {
        if(controlOrders.size() > 0) {
            // Only the poll thread removes entries, so the size check and remove(0) are not raced
            // by another remover.
            final ControlInfo controlInfo = controlOrders.remove(0);
            final Message message = new Message();
            try {
                // A failed write is reported with code 1 and dropped, never requeued.
                ModbusManager.get().syncWriteSingleRegister(1, controlInfo.address, controlInfo.value);
                message.arg1 = 0;
                message.obj = controlInfo;
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                message.arg1 = 1;
                message.obj = controlInfo;
                handler.sendMessage(message);
            }
            // The 100 ms pause gives the device a gap before the next request on the bus.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void readSystemInfo() {
        try {
            // Reads registers 1 to 35, so rdata[i] is register i + 1. That is why the system
            // writes use addresses 1 to 4 and register 7 for the reset flag.
            ReadHoldingRegistersResponse readHoldingRegistersResponse = ModbusManager.get().syncReadHoldingRegisters(1, 1, 35);
            byte[] bytes = readHoldingRegistersResponse.getData();
            for (int i = 0; i < readHoldingRegistersResponse.getData().length / 2; i++) {
                // Each register is two big-endian bytes: 0x01 followed by 0x2C decodes to 300.
                rdata[i] = (short) ((bytes[(2 * i) + 1] & 255) | ((bytes[2 * i] & 255) << 8));
            }

            if(systemStateBean == null) {
                systemStateBean = new SystemStateBean();
            }

            boolean changed = false;
            // Any nonzero value counts as on.
            boolean isSystemSwitch = rdata[0] == 0 ? false : true;
            if(!Objects.equals(systemStateBean.systemSwitch, isSystemSwitch)) {
                systemStateBean.systemSwitch = isSystemSwitch; changed = true;
            }

            String sysMode = "refrigeration";
            // Codes outside 0 to 3 keep the refrigeration default.
            switch (rdata[1]) {
                case 0: sysMode = "refrigeration"; break;
                case 1: sysMode = "heating"; break;
                case 2: sysMode = "dehumidity"; break;
                case 3: sysMode = "ventilate"; break;
            }
            if(!Objects.equals(systemStateBean.mode, sysMode)) {
                systemStateBean.mode = sysMode; changed = true;
            }

            String sysFanSpeed = "lowWind";
            // Codes outside 0 to 2 keep the lowWind default.
            switch (rdata[2]) {
                case 0: sysFanSpeed = "lowWind"; break;
                case 1: sysFanSpeed = "mediWind"; break;
                case 2: sysFanSpeed = "highWind"; break;
            }
            if(!Objects.equals(systemStateBean.fanSpeed, sysFanSpeed)) {
                systemStateBean.fanSpeed = sysFanSpeed; changed = true;
            }

            // Only code 1 means leaveHome. Any other code maps to default.
            String sceneMode = rdata[3] == 1 ? "leaveHome" : "default";
            if(!Objects.equals(systemStateBean.scene, sceneMode)) {
                systemStateBean.scene = sceneMode; changed = true;
            }

            // The runtime placeholder is created once and is never compared, so it never raises
            // changed.
            if(systemStateBean.runtime == null) {
                systemStateBean.runtime = new SystemStateBean.Runtime();
                systemStateBean.runtime.enable = false;
                systemStateBean.runtime.list = new ArrayList<>();
            }

            // Posts the same bean instance each time. changed is then cleared so that the weather
            // part below tracks only its own changes.
            if(changed) {
                EventBus.getDefault().post(systemStateBean);
                changed = false;
            }

            // A different sensor count, including a first nonzero count after start, makes
            // readAirQualityInfo repost the list this tick.
            if(rdata[4] != airQualityCount) {
                if(!resetAirQuality) {
                    resetAirQuality = true;
                }
            }

            airQualityCount = rdata[4];
            panelCount = rdata[5];

            // 重置分区
            if(rdata[6] == 1) {
                if(!resetGroup) {
                    resetGroup = true;
                }
            }

            if(weatherBean == null){
                weatherBean = new WeatherBean();
            }

            // Registers 11 to 13 are kept as raw integer text, with no scaling.
            if(!Objects.equals(weatherBean.temp, String.valueOf(rdata[10]))) {
                weatherBean.temp = String.valueOf(rdata[10]); changed = true;
            }

            if(!Objects.equals(weatherBean.humidity, String.valueOf(rdata[11]))) {
                weatherBean.humidity = String.valueOf(rdata[11]); changed = true;
            }

            if(!Objects.equals(weatherBean.pm25, String.valueOf(rdata[12]))) {
                weatherBean.pm25 = String.valueOf(rdata[12]); changed = true;
            }

            // An unknown city id leaves the previous city and province as they were.
            final WeatherInfo weatherInfo = allWeatherInfos.get(String.valueOf(rdata[14]));
            if(weatherInfo != null) {
                if (!Objects.equals(weatherBean.city, String.valueOf(weatherInfo.district))) {
                    weatherBean.city = weatherInfo.district;
                    weatherBean.province = weatherInfo.province;
                    changed = true;
                }
            }

            // Register 34 (rdata[33]) gives the AQI text length. The bytes come from registers 16
            // onward, so a length of 3 decodes the low bytes of rdata[15] to rdata[17].
            for (int i = 0; i < rdata[33]; i++) {
                tmpdata[i] = (byte) rdata[i + 15];
            }

            String aqiLevel = "";
            // A length of zero yields an empty string, which clears any previous text.
            if(rdata[33] != 0) {
                aqiLevel = new String(tmpdata, 0, rdata[33], StandardCharsets.UTF_8);
            }

            if(!Objects.equals(weatherBean.aqiLevel, aqiLevel)) {
                weatherBean.aqiLevel = aqiLevel; changed = true;
            }

            // Register 35 (rdata[34]) gives the condition text length. Its bytes start at register
            // 22 (rdata[21]).
            for (int i = 0; i < rdata[34]; i++) {
                tmpdata[i] = (byte) rdata[i + 21];
            }

            String condition = "";
            if(rdata[34] != 0) {
                condition = new String(tmpdata, 0, rdata[34], StandardCharsets.UTF_8);
            }

            if(!Objects.equals(weatherBean.condition, condition)) {
                weatherBean.condition = condition; changed = true;
            }

            if(changed) {
                EventBus.getDefault().post(weatherBean);
            }
            // Set only when the whole block parses. Any exception above marks the exchange as
            // failed.
            status = true;
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }
    }

    /**
     * Reads registers 101 to 106: temperature and humidity in tenths, CO2, TVOC level, TVOC
     * concentration and PM2.5. Creating a bean does not raise changed. The first list therefore
     * reaches subscribers through the reset post below, because the count changing from 0 set
     * resetAirQuality.
     */
    private void readAirQualityInfo() {
        if(airQualityCount > 0) {
            try {
                ReadHoldingRegistersResponse readHoldingRegistersResponse = ModbusManager.get().syncReadHoldingRegisters(1, 101, 6);
                final byte[] data = readHoldingRegistersResponse.getData();
                for (int i = 0; i < readHoldingRegistersResponse.getData().length / 2; i++) {
                    rdata[i] = (short) ((data[(2 * i) + 1] & 255) | ((data[2 * i] & 255) << 8));
                }

                if(systemStateBean == null) {
                    systemStateBean = new SystemStateBean();
                }

                boolean changed = false;
                AirQualityBean airQualityBean;
                if((airQualityBean = searchAirQualityParam("temperature")) == null) {
                    airQualityBean = new AirQualityBean();
                    airQualityBean.key = "temperature";
                    airQualityBean.name = "温度";
                    // For example, 253 becomes "25.3".
                    airQualityBean.value = df.format(rdata[0] * 0.1);
                    airQualityBean.unit = "℃";
                    systemStateBean.airQualitys.add(airQualityBean);
                }else if(!airQualityBean.value.equals(df.format(rdata[0] * 0.1))) {
                    airQualityBean.value = df.format(rdata[0] * 0.1); changed = true;
                }
                if((airQualityBean = searchAirQualityParam("humidity")) == null) {
                    airQualityBean = new AirQualityBean();
                    airQualityBean.key = "humidity";
                    airQualityBean.name = "湿度";
                    airQualityBean.value = df.format(rdata[1] * 0.1);
                    airQualityBean.unit = "%";
                    systemStateBean.airQualitys.add(airQualityBean);
                }else if(!airQualityBean.value.equals(df.format(rdata[1] * 0.1))) {
                    airQualityBean.value = df.format(rdata[1] * 0.1); changed = true;
                }
                if((airQualityBean = searchAirQualityParam("co2")) == null) {
                    airQualityBean = new AirQualityBean();
                    airQualityBean.key = "co2";
                    airQualityBean.name = "Co2浓度";
                    airQualityBean.value = String.valueOf(rdata[2]);
                    airQualityBean.unit = "ppm";
                    systemStateBean.airQualitys.add(airQualityBean);
                } else if (!airQualityBean.value.equals(String.valueOf(rdata[2]))) {
                    airQualityBean.value = String.valueOf(rdata[2]);
                    changed = true;
                }
                if((airQualityBean = searchAirQualityParam("tvocLevel")) == null) {
                    airQualityBean = new AirQualityBean();
                    airQualityBean.key = "tvocLevel";
                    airQualityBean.name = "TVOC等级";
                    airQualityBean.value = String.valueOf(rdata[3]);
                    airQualityBean.unit = "";
                    // A zero TVOC reading is not added, so the bean is built again on every later
                    // read until a nonzero value appears.
                    if(rdata[3] != 0) {
                        systemStateBean.airQualitys.add(airQualityBean);
                    }
                } else if (!airQualityBean.value.equals(String.valueOf(rdata[3]))) {
                    airQualityBean.value = String.valueOf(rdata[3]);
                    changed = true;
                }
                if((airQualityBean = searchAirQualityParam("tvocCon")) == null) {
                    airQualityBean = new AirQualityBean();
                    airQualityBean.key = "tvocCon";
                    airQualityBean.name = "TVOC浓度";
                    airQualityBean.value = String.valueOf(rdata[4]);
                    airQualityBean.unit = "μg/m³";
                    if(rdata[4] != 0) {
                        systemStateBean.airQualitys.add(airQualityBean);
                    }
                } else if (!airQualityBean.value.equals(String.valueOf(rdata[4]))) {
                    airQualityBean.value = String.valueOf(rdata[4]);
                    changed = true;
                }
                if((airQualityBean = searchAirQualityParam("PM25")) == null) {
                    airQualityBean = new AirQualityBean();
                    airQualityBean.key ="PM25";
                    airQualityBean.name ="PM2.5浓度";
                    airQualityBean.value = String.valueOf(rdata[5]);
                    airQualityBean.unit ="μg/m³";
                    systemStateBean.airQualitys.add(airQualityBean);
                } else if (!airQualityBean.value.equals(String.valueOf(rdata[5]))) {
                    airQualityBean.value = String.valueOf(rdata[5]);
                    changed = true;
                }

                // Posts the list object itself, and subscribers receive the live list.
                if(changed) {
                    EventBus.getDefault().post(systemStateBean.airQualitys);
                }
                status = true;
            } catch (Exception e) {
                e.printStackTrace();
                status = false;
            }
        }

        // 清空空气质量池
        if(resetAirQuality) {
            resetAirQuality = false;
            if(airQualityCount == 0) { systemStateBean.airQualitys.clear(); }
            EventBus.getDefault().post(systemStateBean.airQualitys);
        }
    }

    /**
     * Linear search by key that returns null when no bean has it. It expects systemStateBean to
     * exist.
     */
    private AirQualityBean searchAirQualityParam(final String key) {
        for(AirQualityBean airQualityBean : systemStateBean.airQualitys) {
            if(airQualityBean.key.equals(key)) {
                return airQualityBean;
            }
        }
        return null;
    }

    /**
     * Sweeps every panel block and updates the group and detail beans. During a reset the lists
     * are rebuilt from scratch, and only one ResetGroupMode event is posted at the end.
     */
    @SuppressWarnings("ConstantConditions")
    private void readAreagroupInfo() {
        // 重置分区信息
        if(resetGroup) {
            // All three collections are cleared together so that group membership and detail beans
            // are rebuilt consistently.
            allGroups.clear();
            areaGroups.clear();
            allDetailDevices.clear();

            // 设置重置分区完成
            try {
                // A failed acknowledge is only printed. Register 7 then stays 1, and the next
                // system read raises the reset again.
                ModbusManager.get().syncWriteSingleRegister(1, 7, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Sends one queued write before each panel read, so a command goes out between panels
        // instead of waiting for the whole sweep.
        for(int i=0; i<panelCount; i++) {
            // 执行真实命令
            realControlOrder();
            try {
                // Each panel occupies 100 registers: panel 0 starts at 4001 and panel 2 at 4201.
                // The base also serves as the map key.
                int deviceId = 4001 + i * 100;
                // In the 88 registers, rdata[0] is power, [1] mode, [2] set temperature in tenths,
                // [3] wind, [4] and [5] temperature and humidity in tenths, [6] onward the name
                // bytes and [30] onward the binding bytes. [83] is the equipment type, [84] the
                // step, [85] and [86] the text lengths and [87] the icon.
                ReadHoldingRegistersResponse readHoldingRegistersResponse = ModbusManager.get().syncReadHoldingRegisters(1, deviceId, 88);
                final byte[] data = readHoldingRegistersResponse.getData();
                for (int j = 0; j < readHoldingRegistersResponse.getData().length / 2; j++) {
                    rdata[j] = (short) ((data[(2 * j) + 1] & 255) | ((data[2 * j] & 255) << 8));
                }

                // 新解析到的设备状态
                AreaGroupBean areaGroupBean = allGroups.get(deviceId);
                if(areaGroupBean == null) {
                    areaGroupBean = new AreaGroupBean();
                    allGroups.put(deviceId, areaGroupBean);
                }

                areaGroupBean.deviceId = deviceId;
                areaGroupBean.deviceNo = String.valueOf(deviceId);
                areaGroupBean.temperature = df.format(rdata[4] * 0.1);
                areaGroupBean.humidity = df.format(rdata[5] * 0.1);
                areaGroupBean.power = rdata[0] == 1;
                areaGroupBean.categoryId = 4;
                areaGroupBean.categoryName = "舒适家居";

                // rdata[85] gives the number of name bytes, taken from register offsets 6 onward.
                for (int l = 0; l < rdata[85]; l++) {
                    tmpdata[l] = (byte) rdata[l + 6];
                }

                if(rdata[85] == 0) {
                    areaGroupBean.name = "";
                }else {
                    areaGroupBean.name = new String(tmpdata, 0, rdata[85], StandardCharsets.UTF_8);
                }

                // 处理设备绑定的分区数据
                String areaInfo = "";
                // rdata[86] gives the number of binding bytes, taken from offsets 30 onward.
                for (int l = 0; l < rdata[86]; l++) {
                    tmpdata[l] = (byte) rdata[l + 30];
                }
                areaInfo = new String(tmpdata, 0, rdata[86], StandardCharsets.UTF_8);
                if(rdata[86] == 0) { areaInfo = ""; }

                // 设备绑定的分区信息
                // Missing parts of a short or empty binding read as empty, so the panel still lands
                // in a group (an unnamed room shows as 未分组).
                final String[] areaInfos = (areaInfo + "///").split("/", -1);

                // Finds the group whose areaName equals field 2 of the binding, then adds the
                // panel to its list and to its areaMap under field 3. Both adds are skipped when a
                // member with the same deviceNo is already there, so repeated ticks add nothing
                // twice.
                boolean distribute = false;
                for(AreaGroupBean item : areaGroups) {
                    if(item.areaName != null && item.areaName.equals(areaInfos[2])) {
                        boolean has = false;
                        for(AreaGroupBean member : item.list) {
                            if(member.deviceNo.equals(areaGroupBean.deviceNo)) {
                                has = true; break;
                            }
                        }
                        if(!has) {
                            item.list.add(areaGroupBean);
                        }
                        List<AreaGroupBean> areaGroupList = item.areaMap.get(areaInfos[3]);
                        if(areaGroupList != null) {
                            boolean contains = false;
                            for(AreaGroupBean member : areaGroupList) {
                                if(member.deviceNo.equals(areaGroupBean.deviceNo)) {
                                    contains = true; break;
                                }
                            }
                            if(!contains) { areaGroupList.add(areaGroupBean); }
                        }else {
                            List<AreaGroupBean> list = new ArrayList<>();
                            list.add(areaGroupBean);
                            item.areaMap.put(areaInfos[3], list);
                        }

                        distribute = true;
                        break;
                    }
                }

                if(!distribute) {
                    // Group ids follow creation order: the first room gets 1 and the second gets
                    // 2.
                    AreaGroupBean item = new AreaGroupBean(areaGroups.size() + 1, areaInfos[2]);
                    item.areaName = areaInfos[2];
                    item.list.add(areaGroupBean);
                    areaGroups.add(item);
                    List<AreaGroupBean> list = new ArrayList<>();
                    list.add(areaGroupBean);
                    item.areaMap.put(areaInfos[3], list);
                }

                // Built once per panel. The mode choices, temperature range and wind options are
                // fixed at the first read. Later ticks only refresh the live values below.
                AreaDetailBean areaDetailBean = allDetailDevices.get(deviceId);
                if(areaDetailBean == null) {
                    areaDetailBean = new AreaDetailBean();
                    allDetailDevices.put(areaDetailBean.deviceId, areaDetailBean);
                    areaDetailBean.deviceId = deviceId;
                    areaDetailBean.deviceNo = String.valueOf(deviceId);
                    // Offset 83 equal to 1 means fanCoil, and any other value means radiant, for
                    // both cooling and heating.
                    areaDetailBean.coEquipType = rdata[83] == 1 ? "fanCoil" : "radiant";
                    areaDetailBean.heEquipType = rdata[83] == 1 ? "fanCoil" : "radiant";
                    areaDetailBean.runtime = new AreaDetailBean.Runtime();
                    areaDetailBean.runtime.enable = false;
                    areaDetailBean.runtime.list = new ArrayList<>();

                    // 模式
                    areaDetailBean.modeEleList = new ArrayList<>();

                    // Codes 0 to 3 select the starting entry. The same codes are used by
                    // setDeviceMode when writing.
                    short mode = rdata[1];
                    final ModeEleBean modeEleBean0 = new ModeEleBean();
                    modeEleBean0.key = "refrigeration";
                    modeEleBean0.value = "0";
                    modeEleBean0.text = "制冷";
                    areaDetailBean.modeEleList.add(modeEleBean0);
                    areaDetailBean.modeEleMap.put(modeEleBean0.value, modeEleBean0);
                    if(mode == 0) { areaDetailBean.mode = modeEleBean0; }
                    final ModeEleBean modeEleBean1 = new ModeEleBean();
                    modeEleBean1.key = "heating";
                    modeEleBean1.value = "1";
                    modeEleBean1.text = "制热";
                    areaDetailBean.modeEleList.add(modeEleBean1);
                    areaDetailBean.modeEleMap.put(modeEleBean1.value, modeEleBean1);
                    if(mode == 1) { areaDetailBean.mode = modeEleBean1; }
                    final ModeEleBean modeEleBean2 = new ModeEleBean();
                    modeEleBean2.key = "heating-floorheat";
                    modeEleBean2.value = "2";
                    modeEleBean2.text = "采暖";
                    areaDetailBean.modeEleList.add(modeEleBean2);
                    areaDetailBean.modeEleMap.put(modeEleBean2.value, modeEleBean2);
                    if(mode == 2) { areaDetailBean.mode = modeEleBean2; }
                    final ModeEleBean modeEleBean3 = new ModeEleBean();
                    modeEleBean3.key = "heating-floorheat,heating";
                    modeEleBean3.value = "3";
                    modeEleBean3.text = "一体";
                    areaDetailBean.modeEleList.add(modeEleBean3);
                    areaDetailBean.modeEleMap.put(modeEleBean3.value, modeEleBean3);
                    if(mode == 3) { areaDetailBean.mode = modeEleBean3; }
                    // Switch values "0" and "1" match what setDeviceSwitch writes.
                    areaDetailBean.switchFalseValue = String.valueOf(0);
                    areaDetailBean.switchTrueValue = String.valueOf(1);
                    // 温度设定
                    short tempSet = rdata[84];
                    areaDetailBean.tempSet = new TempSetBean();
                    // The step is held in tenths: 5 becomes ".5".
                    areaDetailBean.tempSet.step = df.format(tempSet * 0.1); // 温度设定步长
                    areaDetailBean.tempSet.min = "5"; // 温度设定最小值
                    areaDetailBean.tempSet.max = "35"; // 温度设定最大值
                    areaDetailBean.tempSet.unit = "℃";
                    areaDetailBean.tempSet.type = "float";

                    // 风速
                    areaDetailBean.windSpeedSet = new WindSpeedSetBean();
                    areaDetailBean.windSpeedSet.dataType = new WindSpeedSetBean.Datatype();
                    areaDetailBean.windSpeedSet.dataType.type = "enum";
                    final WindSpeedSetBean.Datatype.Element element1 = new WindSpeedSetBean.Datatype.Element();
                    element1.key = "lowWind";
                    // The wind values run from 1 to 3. setDeviceWindspeed writes the chosen value
                    // as it is.
                    element1.value = "1";
                    element1.text = "低速风";
                    areaDetailBean.windSpeedSet.dataType.elements = new ArrayList<>();
                    areaDetailBean.windSpeedSet.dataType.elements.add(element1);
                    final WindSpeedSetBean.Datatype.Element element2 = new WindSpeedSetBean.Datatype.Element();
                    element2.key = "mediWind";
                    element2.value = "2";
                    element2.text = "中速风";
                    areaDetailBean.windSpeedSet.dataType.elements.add(element2);
                    final WindSpeedSetBean.Datatype.Element element3 = new WindSpeedSetBean.Datatype.Element();
                    element3.key = "highWind";
                    element3.value = "3";
                    element3.text = "高速风";
                    areaDetailBean.windSpeedSet.dataType.elements.add(element3);
                    allDetailDevices.put(areaDetailBean.deviceId, areaDetailBean);
                }

                // 执行刷新操作包括 设备状态、分区
                boolean changed = false;

                // 1、刷新状态信息
                if(!Objects.equals(areaDetailBean.temperature, areaGroupBean.temperature)) {
                    areaDetailBean.temperature = areaGroupBean.temperature;
                    changed = true;
                }

                if(!Objects.equals(areaDetailBean.humidity, areaGroupBean.humidity)) {
                    areaDetailBean.humidity = areaGroupBean.humidity;
                    changed = true;
                }

                if(!Objects.equals(areaDetailBean.name, areaGroupBean.name)) {
                    areaDetailBean.name = areaGroupBean.name;
                    changed = true;
                }

                if(!Objects.equals(areaDetailBean.switchValue, String.valueOf(rdata[0]))) {
                    areaDetailBean.switchValue = String.valueOf(rdata[0]);
                    changed = true;
                }

                // The change test compares the stored value code with rdata[1]. The key string is
                // then used to pick the matching entry.
                String mode = "refrigeration";
                switch (rdata[1]) {
                    case 0:
                        mode = "refrigeration";
                        break;
                    case 1:
                        mode = "heating";
                        break;
                    case 2:
                        mode = "heating-floorheat";
                        break;
                    case 3:
                        mode = "heating-floorheat,heating";
                        break;
                }
                if(!Objects.equals(areaDetailBean.mode.value, String.valueOf(rdata[1]))) {
                    areaDetailBean.mode = searchModeParam(areaDetailBean, mode);
                    changed = true;
                }
                if(!Objects.equals(areaDetailBean.tempSet.value, df.format(rdata[2] * 0.1))) {
                    areaDetailBean.tempSet.value = df.format(rdata[2] * 0.1); changed = true;
                }
                if(!Objects.equals(areaDetailBean.windSpeedSet.value, String.valueOf(rdata[3]))) {
                    areaDetailBean.windSpeedSet.value = String.valueOf(rdata[3]); changed = true;
                }
                // The icon number is kept as text, the same key form used by iconsMap.
                if(!Objects.equals(areaGroupBean.icon, String.valueOf(rdata[87]))) {
                    areaGroupBean.icon = String.valueOf(rdata[87]); changed = true;
                }
                if(changed) {
                    // While a reset is in progress, per-panel posts are suppressed, and the single
                    // ResetGroupMode post below covers them.
                    if(!resetGroup) {
                        EventBus.getDefault().post(areaDetailBean);
                        EventBus.getDefault().post(areaGroupBean);
                    }
                }

                // status is set per panel, so the last panel read in the sweep decides it.
                status = true;
            } catch (Exception e) {
                e.printStackTrace();
                status = false;
            }

            // A 100 ms gap between panel requests.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 重置分区池
        if(resetGroup) {
            // Cleared before posting, so the next tick posts per-panel changes again.
            resetGroup = false;
            EventBus.getDefault().post(new ResetGroupMode());
        }
    }

    /**
     * Finds the mode entry by key and returns null when none matches.
     */
    private ModeEleBean searchModeParam(final AreaDetailBean areaDetailBean, final String value) {
        for(ModeEleBean modeEleBean :areaDetailBean.modeEleList) {
            if(modeEleBean.key.equals(value)) {
                return modeEleBean;
            }
        }
        return null;
    }

    /**
     * Returns the live bean, which the poll thread keeps mutating.
     */
    public SystemStateBean getSystemInfo() {
        return systemStateBean;
    }

    public WeatherBean getWeatherBean() {
        return weatherBean;
    }

    /**
     * Returns the live list, which the poll thread mutates and clears on a reset.
     */
    public List<AreaGroupBean> getAreaGroups() { return areaGroups; }

    /**
     * Takes a panel base address such as 4001 and returns null until that panel has been read.
     */
    public AreaDetailBean getDeviceInfo(final int deviceId) { return allDetailDevices.get(deviceId); }

    /**
     * Queues a write to register 4, which the next tick sends. Only "leaveHome" writes 1; any
     * other scene writes 0.
     */
    public void changeSysScene(final String scene, LocalControlCallback callback) {
        final int value = scene.equals("leaveHome") ? 1 : 0;
        ControlInfo controlInfo = new ControlInfo();
        controlInfo.address = 4;
        controlInfo.value = value;
        controlInfo.callback = callback;
        controlOrders.add(controlInfo);
    }

    /**
     * Register 3. The "s" variants map like their plain names, and unknown values write 0.
     */
    public void changeSysWindSpeed(final String value, LocalControlCallback callback) {
        int windSpeed = 0;
        switch (value) {
            case "sLowWind":
            case "lowWind" : windSpeed = 0; break;
            case "mediWind" : windSpeed = 1; break;
            case "sHighWind":
            case "highWind" : windSpeed = 2; break;
        }
        ControlInfo controlInfo = new ControlInfo();
        controlInfo.address = 3;
        controlInfo.value = windSpeed;
        controlInfo.callback = callback;
        controlOrders.add(controlInfo);
    }

    /**
     * Queues two writes in order, the switch to register 1 and then the mode to register 2. Both
     * carry a null callback, so the callback argument is never invoked. An unknown mode writes 0.
     */
    public void changeSysMode(final String mode, final boolean switchValue, LocalControlCallback callback) {
        ControlInfo controlInfo = new ControlInfo();
        controlInfo.address = 1;
        controlInfo.value = switchValue ? 1 : 0;
        controlInfo.callback = null;
        controlOrders.add(controlInfo);

        int value = 0;
        switch (mode) {
            case "refrigeration": value = 0; break;
            case "heating": value = 1; break;
            case "dehumidity": value = 2; break;
            case "ventilate": value = 3; break;
        }
        ControlInfo modeInfo = new ControlInfo();
        modeInfo.address = 2;
        modeInfo.value = value;
        modeInfo.callback = null;
        controlOrders.add(modeInfo);
    }

    /**
     * address is the absolute register. With a panel base such as 4101, that register is offset 0,
     * which is read back as the power value rdata[0].
     */
    public void setDeviceSwitch(final int address, final boolean switchValue, LocalControlCallback callback) {
        ControlInfo controlInfo = new ControlInfo();
        controlInfo.address = address;
        controlInfo.value = switchValue ? 1 : 0;
        controlInfo.callback = callback;
        controlOrders.add(controlInfo);
    }

    public void setDeviceTemp(final int deviceIndex, final float value, LocalControlCallback callback) {
        // The temperature is sent in tenths. For example, 22.5f becomes 225. The float's decimal
        // text is scaled, so 22.3f gives 223 and not the 222 of its binary value 22.299...
        int temp = new BigDecimal(String.valueOf(value)).multiply(new BigDecimal(10)).intValue();
        ControlInfo controlInfo = new ControlInfo();
        // Base plus 2 is the set-temperature register, read back as rdata[2].
        controlInfo.address = deviceIndex + 2;
        controlInfo.value = temp;
        controlInfo.callback = callback;
        controlOrders.add(controlInfo);
    }

    public void setDeviceMode(final int deviceIndex, final String mode, LocalControlCallback callback) {
        int value = 0;
        switch (mode) {
            case "refrigeration": value = 0; break;
            case "heating": value = 1; break;
            case "heating-floorheat": value = 2; break;
            case "heating-floorheat,heating": value = 3; break;
        }
        ControlInfo controlInfo = new ControlInfo();
        // Base plus 1 is the mode register. An unknown mode writes 0.
        controlInfo.address = deviceIndex + 1;
        controlInfo.value = value;
        controlInfo.callback = callback;
        controlOrders.add(controlInfo);
    }

    public void setDeviceWindspeed(final int deviceIndex, final String value, LocalControlCallback callback) {
        ControlInfo controlInfo = new ControlInfo();
        // Base plus 3 is the wind register. A value that is not numeric throws
        // NumberFormatException here, before anything is queued.
        controlInfo.address = deviceIndex + 3;
        controlInfo.value = Integer.parseInt(value);
        controlInfo.callback = callback;
        controlOrders.add(controlInfo);
    }

    /**
     * One pending single-register write on unit 1. callback may be null.
     */
    public static class ControlInfo {
        public int address;
        public int value;
        public LocalControlCallback callback;
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * first calls get(). Write callbacks and reconnects run on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.arg1) {
                case 0:
                    final ControlInfo controlInfo = (ControlInfo) msg.obj;
                    if(controlInfo.callback != null) {
                        controlInfo.callback.onControlCallback(true, ""); }
                    break;
                case 1:
                    final ControlInfo failedInfo = (ControlInfo) msg.obj;
                    if(failedInfo.callback != null) {
                        failedInfo.callback.onControlCallback(false, "执行命令失败"); }
                    break;
                case 2:
                    // Polling starts only on API 19 and above. On older devices the port opens,
                    // but no task is scheduled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        startTask();
                    }
                    break;
                case 3:
                    System.out.println("reset local control service");
                    // close() cancels the task and open() reopens the port. If the reopen fails,
                    // its failure path restarts polling because the future is cancelled.
                    close();
                    open();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
