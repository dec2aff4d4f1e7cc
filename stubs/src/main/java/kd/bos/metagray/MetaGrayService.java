// Stand-in for the platform: the metadata of a gray group, read through the ORM from the host's gray metadata table.
package kd.bos.metagray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetaGrayService {
    public List<MetaGrayInfo> getGrayInfoByGroup(String appGroup) {
        List<MetaGrayInfo> res = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gray_metainfo", "number", new QFilter[]{new QFilter("appgroup", "=", appGroup)})) {
            res.add(new MetaGrayInfo(row.getString("number")));
        }
        return res;
    }
}
