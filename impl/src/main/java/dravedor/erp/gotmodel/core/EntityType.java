package dravedor.erp.gotmodel.core;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * The entity types; an entity file's root element is named by its constant and lies in the
 * type's folder under model/got.
 */
public enum EntityType {
    Class("classes"), DataType("datatypes"), Enum("enums"), Table("tables"), Form("forms"), MenuItem("menuitems"),
    Menu("menus"), Report("reports");

    private String folderName;

    EntityType(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }

    public static Stream<EntityType> stream() {
        return Arrays.stream(values());
    }
}
