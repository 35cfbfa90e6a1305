/*
 * A plain holder for one medical-waste label: five text lines, the code content and codeType,
 * exposed only through getters.
 */
package com.ralledor.wuye_staff_app.model;

/**
 * 医废标签的打印参数，由 printMedical 的 JSON 参数解析而来。
 */
public class MedicalModel {
    private String departmentName;
    private String time;
    private String type;
    private String weight;
    private String personName;
    /**
     * The content encoded as the QR code or barcode that codeType selects.
     */
    private String code;
    // 0：二维码，其他：条形码
    private int codeType;

    public String getDepartmentName() {
        return departmentName;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getWeight() {
        return weight;
    }

    public String getPersonName() {
        return personName;
    }

    public String getCode() {
        return code;
    }

    public int getCodeType() {
        return codeType;
    }
}
