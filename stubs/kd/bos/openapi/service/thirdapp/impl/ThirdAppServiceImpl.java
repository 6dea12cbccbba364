/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.openapi.service.thirdapp.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.thirdapp.ThirdAppDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The open platform's third-party apps, kept in the third_app entity and found by number. */
public class ThirdAppServiceImpl {

    public List<ThirdAppDto> findThirdApp(ThirdAppDto criteria) {
        List<ThirdAppDto> apps = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("third_app", "id,number,name,enable", byNumber(criteria))) {
            ThirdAppDto app = new ThirdAppDto();
            app.setId(o.getLong("id"));
            app.setNumber(o.getString("number"));
            app.setName(o.getString("name"));
            app.setEnable(o.getBoolean("enable"));
            apps.add(app);
        }
        return apps;
    }

    public void saveThirdApp(ThirdAppDto app) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("third_app");
        o.set("number", app.getNumber());
        o.set("name", app.getName());
        o.set("enable", app.isEnable());
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    public void updateThirdAppEnable(ThirdAppDto app) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle("third_app", "id,enable", byNumber(app));
        if (o == null) {
            throw new IllegalArgumentException("No third app numbered " + app.getNumber());
        }
        o.set("enable", app.isEnable());
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    private static QFilter[] byNumber(ThirdAppDto app) {
        return new QFilter[]{new QFilter("number", "=", app.getNumber())};
    }
}
