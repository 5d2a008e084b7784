/*
 * Request body for cloning a LUN. It holds a new name, the SVM given by uuid, and a nested
 * clone.source.name naming the source. The constructor fills all three, using the string setters
 * that build the nested objects.
 */
package com.company.product.lib.netapp.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NetAppCloneLunCommand {
    private String name;
    private NetAppDto svm;
    private Clone clone;

    public NetAppCloneLunCommand(String name, String svmId, String cloneSourceName) {
        this.name = name;
        setClone(cloneSourceName);
        setSvm(svmId);
    }

    /**
     * Lombok generates no setter when a method of the same name and parameter count exists, so
     * this string version is the only setClone. Each call replaces the whole Clone object.
     */
    public NetAppCloneLunCommand setClone(String name) {
        this.clone = new Clone();
        this.clone.setSource(new Name());
        this.clone.getSource().setName(name);

        return this;
    }

    public NetAppCloneLunCommand setSvm(String svmId) {
        // The SVM reference carries only the uuid; its name stays null.
        this.svm = new NetAppDto().setUuid(svmId);
        return this;
    }

    public static class Name {
        @Getter
        @Setter
        @Accessors(chain = true)
        private String name;
    }

    public static class Clone {
        @Getter
        @Setter
        @Accessors(chain = true)
        private Name source;
    }
}
