/*
 * Checks the pay-out amounts on a person's calculation table before a pay detail is made, as one
 * link in a validator chain. It keeps only the table entries whose salary item is a pay-out item
 * and rejects the person if any of those amounts is negative. Unless zeros are allowed, it also
 * rejects the person when every pay-out amount is zero. When this check passes, it defers to the
 * next validator.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

public class CalPayItemValidator extends PayDetailBaseValidator {
    private Boolean isCanNetProjectZero;

    public CalPayItemValidator(Boolean isCanNetProjectZero) {
        this.isCanNetProjectZero=isCanNetProjectZero;
    }

    @Override
    List<String> validator(CreatePayDetailDTO calPerson) {
        List<String> errMsg = new ArrayList<>(10);
        Set<Long> payOutItemIdList = calPerson.getCommonDTO().getPayOutItemIdDataRoundIdMap().keySet();
        List<DynamicObject> calTableEntry = calPerson.getCalTableList();
        //校验发放明细的实发项目
        boolean isError = true;
        if (calTableEntry != null && !calTableEntry.isEmpty()) {
            isError = validatePayOutEntries(calTableEntry, payOutItemIdList);
        }
        if (isError) {
            String salaryFileNumber = calPerson.getCalPerson().getString("salaryfilev.number");
            errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：实发项目均为0为空或存在值小于0，无法生成发放明细。",
                    "CalPayItemValidator_0", "swc-hsas-business", new Object[0]), salaryFileNumber));
        }
        // An error stops the chain here; the next validator runs only when this one passes.
        if(errMsg.isEmpty() && getNextValidator() != null){
            return getNextValidator().validator(calPerson);
        }
        return errMsg;
    }


    private boolean validatePayOutEntries(List<DynamicObject> calTableEntry, Set<Long> payOutItemIds) {
        List<DynamicObject> payOutEntries = calTableEntry.stream()
                .filter(e -> payOutItemIds.contains(e.getLong("hsas_caltableentry.salaryitem.id")))
                .collect(Collectors.toList());

        boolean hasNegative = payOutEntries.stream()
                .anyMatch(e -> e.getBigDecimal("hsas_caltableentry.calamountvalue").compareTo(BigDecimal.ZERO) < 0);

        if (hasNegative) {
            return true;
        }

        // allMatch is true on an empty stream, so when no entry is a pay-out item the person is
        // rejected unless zeros are allowed. Example: amounts 0 and 0 fail with the flag false and
        // pass with it true; amounts 100 and -5 fail either way at the negative check.
        if (!isCanNetProjectZero) {
            return payOutEntries.stream()
                    .allMatch(e -> e.getBigDecimal("hsas_caltableentry.calamountvalue").compareTo(BigDecimal.ZERO) == 0);
        }

        return false;
    }

}
