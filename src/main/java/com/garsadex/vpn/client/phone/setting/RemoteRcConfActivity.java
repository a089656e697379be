/*
 * Edits one saved remote-desktop host entry for a resource and writes it to SettingsStore. Callers
 * pass their data through the static fields hostInfo, operation and hostConfig before starting the
 * activity, and those fields are shared across instances. onCreate runs initConfig, which builds
 * the resolution labels, sets isSingleHost and may prefill hostConfig for an insert. It then runs
 * initViews, which copies hostConfig into the form. saveHost reruns validateInput, rebuilds the
 * JSON from the form, encrypts the password, clears other default hosts when needed, then stores,
 * saves and finishes.
 */
package com.garsadex.vpn.client.phone.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.resource.BaseResource;
import com.garsadex.vpn.client.service.resource.ConnectCheckResult;
import com.garsadex.vpn.client.service.utils.PasswordCipher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteRcConfActivity extends BaseActivity {

    /**
     * 远程连接信息集合
     */
    public static Map hostInfo;

    /**
     * 编辑远程连接的操作
     */
    public static RemoteRcOperation operation;

    /**
     * 主机信息.，更新的时候使用它， 添加的时候为null
     */
    public static JSONObject hostConfig; 

    /**
     * Set in initConfig from BaseResource.isHostRanged(hostInfo). It decides whether the address,
     * port and default-host row are editable, and how prefillHostConfig fills an insert.
     */
    private boolean isSingleHost;

    /**
     * 主机名称栏
     */
    private EditText hostNameField;

    /**
     * 操作地址栏
     */
    private EditText addressField;

    /**
     * 端口栏
     */
    private EditText portField;

    /**
     * 控制模式勾选框
     */
    private CheckBox controlModelCheckbox;

    /**
     * 默认主机勾选框
     */
    private CheckBox defaultHostCheckbox;

    /**
     * 分辨率下拉框
     */
    private Spinner screenSizeSpinner;

    /**
     * 用户名
     */
    EditText userNameField;

    /**
     * 密码
     */
    private EditText passwordField;

    /**
     * 域
     */
    private EditText domainField;

    /**
     * 自适应窗口（大）
     */
    private String autoSizeLargeLabel;

    /**
     * 自适应窗口（小）
     */
    private String autoSizeSmallLabel;

    /**
     * 分辨率选择窗口的选项内容
     */
    private String[] resolutionOptions;

    /**
     * 判断地址是否为HOST RANGE，如果是HOST RANGE 则记录对应的IP地址
     * 
     * @param address
     * @return IP地址/如果不是HOST RANGE 返回null/如果不是有效ip返回null
     */
    private String resolveHost(String address) {
        // Blank or whitespace-only input yields null, which validateInput reports as an
        // out-of-range address.
        if (address == null || address.trim().equals("")) {
            return null;
        }

        // 地址为合法IP 并且是在有效的IP区间内
        String ip = (String) FavoriteManager.getInstance().getHostIpMap().get(address);

        // A hit in FavoriteManager's host-to-IP map wins over the format check. A mapped name
        // therefore resolves to its IP, and that IP, not the typed text, is what saveHost stores.
        if (ip != null) {
            // 有IP区间内，则返回实际ip
            return ip;
        }

        if (address.matches("^((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}$")) {
            // ip格式,但没有区间
            return address;
        }

        // ip格式无效，或有IP格式但无IP区间
        return null;
    }

    /**
     * 设置为CheckBox的值
     * 
     * @param checkbox 如果属性值为null，使用FALSE作为默认值
     * @param attributeValue
     */
    private void setCheckBoxValue(CheckBox checkbox, Boolean attributeValue) {
        // Unboxing a null Boolean would throw, so null is mapped to unchecked.
        checkbox.setChecked(attributeValue == null ? false : attributeValue);
    }

    /**
     * 设置为edit text的值
     * 
     * @param editText 如果属性值为null，使用空字串作为默认值
     * @param attributeValue
     */
    private void setTextValue(EditText editText, String attributeValue) {
        // Null becomes an empty field. Callers pass optString results, which are already "" for
        // missing keys.
        editText.setText(attributeValue == null ? "" : attributeValue);
    }

    /**
     * 初始化分辨率选项和主机配置
     */
    private void initConfig() {
        // These labels are kept in fields because saveHost compares the selected spinner string
        // against them to tell the two auto-size choices apart from a fixed size.
        autoSizeLargeLabel = getString(R.string.rdp_resolution_autosize_large);
        autoSizeSmallLabel = getString(R.string.rdp_resolution_autosize_small);
        // Index order matters: initResolutionSpinner maps arSize 2 to index 0 and any other arSize
        // to index 1. Fixed sizes are found by their "W x H" text.
        resolutionOptions = new String[] { autoSizeLargeLabel, autoSizeSmallLabel,
                "800 x 600", "1024 x 768", "1920 x 1080" };
        // Must run before prefillHostConfig, which branches on isSingleHost.
        isSingleHost = BaseResource.isHostRanged(hostInfo);
        // An empty object lets the later optString and optBoolean calls read defaults instead of
        // dereferencing null. For an insert, prefillHostConfig may still replace it.
        hostConfig = hostConfig == null ? new JSONObject() : hostConfig;
        prefillHostConfig();
    }

    /**
     * 显示控件框
     */
    private void initViews() {
        // 各栏位绑定
        hostNameField = (EditText) findViewById(R.id.hostNameTextField);
        addressField = (EditText) findViewById(R.id.addressTextField);
        portField = (EditText) findViewById(R.id.portTextField);
        userNameField = (EditText) findViewById(R.id.userNameTextField);
        passwordField = (EditText) findViewById(R.id.passwdTextField);
        domainField = (EditText) findViewById(R.id.domainTextField);
        screenSizeSpinner = (Spinner) findViewById(R.id.screenSizeSpinner);
        controlModelCheckbox = (CheckBox) findViewById(R.id.ctrlModelCheckbox);

        // A stored Integer port such as 3389 comes back from optString as the string "3389".
        setTextValue(hostNameField, hostConfig.optString("hostName"));
        setTextValue(addressField, hostConfig.optString("host"));
        setTextValue(portField, hostConfig.optString("port"));

        // 新增时使用默认端口
        if (isSingleHost && RemoteRcOperation.remoteRcOperationInsert == operation) {
            // For an insert with isSingleHost set, the port field is always reset to 3389,
            // overriding any prefilled port.
            portField.setText("3389");
        }

        // 根据资源类型禁用地址和端口栏
        if (!isSingleHost) {
            // These values come from prefillHostConfig, so the user cannot leave the first allowed
            // range.
            addressField.setEnabled(false);
            portField.setEnabled(false);
        } else if (!BaseResource.hasHostRange(hostInfo)) {
            // With isSingleHost set but no host range, only the address is locked, holding the
            // host_from that prefillHostConfig took from the first ips entry; the port stays
            // editable.
            addressField.setEnabled(false);
        }

        setTextValue(userNameField, hostConfig.optString("user"));
        // saveHost encrypts whatever text this field holds when it writes the entry back.
        setTextValue(passwordField, hostConfig.optString("pass"));
        setTextValue(domainField, hostConfig.optString("domain"));

        // 初始化分辨率下拉列表
        initResolutionSpinner();

        // 控制模式
        setCheckBoxValue(controlModelCheckbox, hostConfig.optBoolean("controlModel"));

        if (isSingleHost) {
            defaultHostCheckbox = (CheckBox) findViewById(R.id.defaultHostCheckbox);
            setCheckBoxValue(defaultHostCheckbox, hostConfig.optBoolean("defaultHost"));
        } else {
            // 默认设为默认主机，但不显示在界面上
            defaultHostCheckbox = new CheckBox(this);
            defaultHostCheckbox.setChecked(true);

            TableRow defaultHostRow = (TableRow) findViewById(R.id.defaultHostRow);
            defaultHostRow.setVisibility(View.GONE);
        }

        // 保存按钮事件
        findViewById(R.id.remoteSaveBtn).setOnClickListener(new RemoteRcConfEditClickListener(this));

        // 退出按钮事件
        findViewById(R.id.remoteExitBtn).setOnClickListener(new RemoteRcConfFinishClickListener(this));

        // The extra defaults to false. When it is true, focusing the user name field is posted to
        // the view's queue rather than done inside initViews.
        boolean isFocusUserName = getIntent().getBooleanExtra("focusUserName", false);
        if (isFocusUserName) {
            // 自动跳到用户名栏位
            userNameField.post(new RemoteRcConfFocusRunnable(this));
        }
    }

    /**
     * 获取IP区间提示信息
     */
    private String getIpRangeHint() {
        // Entry i of "ips" is paired with entry i of "ports" on the same hint line.
        ArrayList ipRanges = (ArrayList) hostInfo.get("ips");
        ArrayList portRanges = (ArrayList) hostInfo.get("ports");

        // 只显示有效范围的前三个
        ArrayList displayRanges = new ArrayList();
        for (int i = 0; i < ipRanges.size() && i < portRanges.size() && i < 3; i++) {
            Map ipRange = (Map) ipRanges.get(i);
            Map portRange = (Map) portRanges.get(i);

            String displayContent = String.format("%s - %s/%s:%s", ipRange.get("host_from"),
                    ipRange.get("host_to"), portRange.get("port_from"), portRange.get("port_to"));
            displayRanges.add(displayContent);
        }

        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.rdp_conf_dlg_ip_range));

        for (int i = 0; i < displayRanges.size(); i++) {
            builder.append((String) displayRanges.get(i));

            // Lines are joined with newlines. Only the last line gets "...", and only when ips
            // holds more ranges than were shown; for example, five ranges give three lines, with
            // the third ending in "...".
            if (i != displayRanges.size() - 1) {
                builder.append("\n");
            } else if (displayRanges.size() < ipRanges.size()) {
                // 表示还有其他的范围，则增加...
                builder.append("...");
            }
        }

        return builder.toString();

    }

    /**
     * 初始化分辨率下拉列表
     */
    private void initResolutionSpinner() {
        int defaultSelection = 0;

        // Textview构建
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, resolutionOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        screenSizeSpinner.setAdapter(adapter);

        // saveHost stores width and height as ints, so these casts read back Integer values.
        Integer width = (Integer) hostConfig.opt("width");
        Integer height = (Integer) hostConfig.opt("height");

        // Missing keys default to auto-resolution with arSize 1, so a new host selects index 1,
        // the small auto-size label.
        boolean autoResolution = hostConfig.optBoolean("autoResolution", true);
        int arSize = hostConfig.optInt("arSize", 1);

        screenSizeSpinner.setPrompt(getString(R.string.rdp_resolution));

        if (autoResolution) {
            // 自适应窗口
            defaultSelection = (arSize != 2) ? 1 : 0;
        } else {
            // 分辨率设置
            if (width != null && height != null) {
                for (int i = 0; i < resolutionOptions.length; i++) {
                    // The stored size is matched against option text; for example, width 1024 and
                    // height 768 select index 3. A size not in the list leaves index 0, the large
                    // auto-size label, selected.
                    if (resolutionOptions[i].equals("" + width + " x " + height)) {
                        defaultSelection = i;
                        break;
                    }
                }
            }

        }

        screenSizeSpinner.setSelection(defaultSelection);
    }

    /**
     * 有效性检查
     * 
     * @return
     */
    private boolean validateInput() {
        // Checks run in order, and the first failure shows its dialog and returns false, so only
        // one error is reported per save attempt. The trimmed host name must be 1 to 48
        // characters.
        String hostName = hostNameField.getText().toString().trim();
        if (hostName.length() == 0) {
            showErrorDialog(this, R.string.rdp_conf_error_hostname_emprty);
            return false;
        } else if (hostName.length() > 48) {
            showErrorDialog(this, R.string.rdp_conf_error_hostname_over_48);
            return false;
        }

        // 地址
        String address = addressField.getText().toString();
        address = (address == null) ? "" : address.trim();
        if (address.equals("")) {
            showErrorDialog(this, R.string.rdp_conf_error_ip_empty);
            return false;
        }

        // From here on, address is the resolved IP, which is what resolveAccess checks against the
        // resource.
        address = resolveHost(address);
        if (address == null) {
            showErrorDialog(this, getString(R.string.rdp_conf_error_ip_over_range)
                    + getIpRangeHint());
            return false;
        }

        String port = portField.getText().toString();
        port = (port == null) ? "" : port.trim();
        if (port.equals("")) {
            showErrorDialog(this, R.string.rdp_conf_error_port_empty);
            return false;
        }

        // The non-digit test runs first, so parseInt only sees digit strings of 1 to 5 characters
        // and cannot overflow. The value must then be 1 to 65535; for example, "65536" fails and
        // "080" passes as 80.
        if (Pattern.compile("\\D").matcher(port).find() || port.length() <= 0 || port.length() >= 6
                || (Integer.parseInt(port) <= 0 || Integer.parseInt(port) >= 65536)) {
            showErrorDialog(this, getString(R.string.rdp_conf_error_port_invalid)
                    + getIpRangeHint());
            return false;
        }

        // BaseResource judges the resolved address and port against hostInfo. When access is
        // refused, isAddressDenied picks the address message over the port message.
        ConnectCheckResult resultObject = BaseResource.resolveAccess(hostInfo, address,
                Integer.parseInt(port));
        if (!resultObject.isAllowed()) {
            String errorMessage = resultObject.isAddressDenied() ? getString(R.string.rdp_conf_error_ip_invalid)
                    : getString(R.string.rdp_conf_error_port_invalid);

            showErrorDialog(this, errorMessage + getIpRangeHint());

            return false;
        }

        String userName = userNameField.getText().toString();
        userName = userName.trim();
        if (userName.length() > 48) {
            showErrorDialog(this, R.string.rdp_conf_error_username_over_48);
            return false;
        }

        // The password is not trimmed, so spaces count toward 48. A non-empty user name with an
        // empty password is rejected.
        String password = passwordField.getText().toString();
        if (password.length() > 48) {
            showErrorDialog(this, R.string.rdp_conf_error_password_over_48);
            return false;
        } else if (userName.length() > 0 && password.length() == 0) {
            showErrorDialog(this, R.string.rdp_conf_error_user_no_password);
            return false;
        }

        String domain = domainField.getText().toString();
        domain = domain.trim();
        if (domain.length() > 48) {
            showErrorDialog(this, R.string.rdp_conf_error_domain_over_48);
            return false;
        }

        return true;
    }

    /**
     * 清除非当前远程连接以外的默认主机状态
     * 
     * @throws JSONException
     */
    private void clearOtherDefaultHosts() throws JSONException {
        // For an insert, hostConfig has no "id", so optString gives "" and every stored host of
        // this resource is cleared.
        String currentHostId = hostConfig.optString("id");
        String resourceId = (String) hostInfo.get("id");

        SettingsStore settingsStore = SettingsStore.getInstance();
        JSONObject settings = settingsStore.getHosts(resourceId);
        if (settings == null) {
            return;
        }

        Iterator ite = settings.keys();
        while (ite.hasNext()) {
            String id = (String) ite.next();
            JSONObject host = settings.optJSONObject(id);
            if (!id.equals(currentHostId)) {
                // Changes go through putHost only; saveHost calls save afterwards to persist them.
                host.put("defaultHost", false);
                settingsStore.putHost(resourceId, id, host);
            }
        }
    }

    /**
     * 保存对应的主机
     */
    final void saveHost() {
        // These are the same checks the form prompts for, so once they pass, the resolveHost call
        // below cannot return null.
        if (!validateInput()) {
            return;
        }

        SettingsStore settingsStore = SettingsStore.getInstance();

        JSONObject hostSettings = new JSONObject();

        String hostName = hostNameField.getText().toString();
        hostName = hostName.trim();
        String address = addressField.getText().toString();
        address = address.trim();
        address = resolveHost(address);

        String port = portField.getText().toString();
        port = port.trim();
        String userName = userNameField.getText().toString();
        userName = userName.trim();

        String password = passwordField.getText().toString();
        String domain = domainField.getText().toString();

        domain = domain.trim();
        String resolution = resolutionOptions[screenSizeSpinner.getSelectedItemPosition()];

        boolean controlModel = controlModelCheckbox.isChecked();
        boolean defaultHost = defaultHostCheckbox.isChecked();

        // Width and height stay 800 x 600 when an auto-size option is chosen, since only fixed
        // options are parsed.
        int width = 800;
        int height = 600;
        int arSize = 1;
        boolean autoResolution = false;

        // Large auto-size is stored as arSize 2 and small as arSize 1, matching how
        // initResolutionSpinner reads them back.
        if (resolution.equals(autoSizeLargeLabel)) {
            arSize = 2;
            autoResolution = true;
        } else if (resolution.equals(autoSizeSmallLabel)) {
            arSize = 1;
            autoResolution = true;
        } else {
            // Fixed options have the form "W x H", so "1920 x 1080" gives width 1920 and height
            // 1080.
            String[] resolutions = resolution.split(" x ");
            width = Integer.parseInt(resolutions[0]);
            height = Integer.parseInt(resolutions[1]);
        }

        try {
            hostSettings.put("hostName", hostName);
            hostSettings.put("host", address);
            hostSettings.put("port", Integer.parseInt(port));
            hostSettings.put("user", userName);
            // 对密码进行加密
            hostSettings.put("pass", PasswordCipher.encrypt(password));
            hostSettings.put("domain", domain);
            hostSettings.put("width", width);
            hostSettings.put("height", height);
            // 自动分辨率
            hostSettings.put("autoResolution", autoResolution);
            // 自动分辨率的情况下大小
            hostSettings.put("arSize", arSize);
            hostSettings.put("controlModel", controlModel);
            hostSettings.put("defaultHost", defaultHost);

            // Other hosts are cleared before this entry is written, so the current host keeps its
            // flag. A JSONException here aborts the save with an input error.
            if (defaultHost) {
                clearOtherDefaultHosts();
            }
        } catch (JSONException e) {
            showErrorDialog(this, R.string.rdp_conf_error_input);
            return;
        }

        String userId = null;
        String hostId = null;

        // An update reuses the stored id from hostConfig, while an insert passes a null host id to
        // putHost. Both file the entry under hostInfo's id.
        if (RemoteRcOperation.remoteRcOperationUpdate == operation) {
            userId = hostInfo.get("id").toString();
            hostId = hostConfig.optString("id");
        } else {
            userId = hostInfo.get("id").toString();
        }

        settingsStore.putHost(userId, hostId, hostSettings);
        // Written to storage before finish closes the screen.
        settingsStore.save();

        finish();
    }

    /**
     * 添加时根据资源信息生成默认主机配置
     */
    public void prefillHostConfig() {

        // Only inserts are prefilled; an edit keeps the hostConfig the caller passed.
        if (RemoteRcOperation.remoteRcOperationInsert != operation) {
            return;
        }

        // Both ips and ports must be non-empty; otherwise hostConfig is left as initConfig set it.
        ArrayList ips = (ArrayList) hostInfo.get("ips");
        if (ips == null || ips.size() == 0) {
            return;
        }

        Map ipRange = (Map) ips.get(0);

        ArrayList ports = (ArrayList) hostInfo.get("ports");
        if (ports == null || ports.size() == 0) {
            return;
        }

        Map portRange = (Map) ports.get(0);

        // A JSONException is swallowed, leaving hostConfig with whatever keys were put before it.
        try {
            // With isSingleHost false, the form is seeded with the resource name plus the first
            // range's host_from and port_from, and initViews then locks them. With isSingleHost
            // true but no host range, only host_from is seeded.
            if (!isSingleHost) {
                hostConfig = new JSONObject();

                hostConfig.put("hostName", hostInfo.get("name"));
                hostConfig.put("host", ipRange.get("host_from"));
                hostConfig.put("port", portRange.get("port_from"));
            } else if (!BaseResource.hasHostRange(hostInfo)) {
                hostConfig = new JSONObject();

                hostConfig.put("host", ipRange.get("host_from"));
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the client is exiting, the layout is never set and no fields are bound.
        if (ClientService.getInstance().isExiting()) {
            return;
        }

        setContentView(R.layout.remote_rc_conf);
        setTitle(R.string.rdp_conf_dlg_title);

        // Must run before initViews, which reads hostConfig and resolutionOptions.
        initConfig();

        notifyTimeQryUpdate();

        initViews();
    }

}
