/*
 * Reads the languages the console offers (mc_language) by id or by number.
 */
package kd.bos.mc.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Language;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class LanguageService {

    private static final String ENTITY_NAME = "mc_language";

    /**
     * The languages with the given ids; ids with no language are left out.
     */
    public static List<Language> getLangageListByIds(List<Long> ids) {
        return QueryServiceHelper.query(ENTITY_NAME, "id,number,name,description",
                new QFilter[] {new QFilter("id", "in", ids)}).stream().map(o -> {
                    Language language = new Language();
                    language.setId(o.getLong("id"));
                    language.setNumber(o.getString("number"));
                    language.setName(o.getString("name"));
                    language.setDescription(o.getString("description"));
                    return language;
                }).collect(Collectors.toList());
    }

    /**
     * The language rows (id, number, name) with the given numbers, ordered by number.
     */
    public static DynamicObject[] getIntLanguageByNumbers(List<String> numbers) {
        return BusinessDataServiceHelper.load(ENTITY_NAME, "id,number,name",
                new QFilter[] {new QFilter("number", "in", numbers)}, "number");
    }
}
