// Stand-in for the host platform's operation validator: validate() goes over the operation's bills and reports
// each one that may not take the operation with addErrorMessage; the host keeps those messages per bill.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private final Map<ExtendedDataEntity, String> errorMessages = new LinkedHashMap<>();
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option;

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorMessages.put(dataEntity, message);
    }

    /** The host hands the validator the operation's bills and option before it validates. */
    public void setContext(ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.dataEntities = dataEntities;
        this.option = option;
    }

    /** What the validator reported, per bill. */
    public Map<ExtendedDataEntity, String> getErrorMessages() {
        return errorMessages;
    }
}
