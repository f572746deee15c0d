/*
 * Base for storage handlers that holds a store name, set once through the constructor or setName,
 * and gives subclasses that name with a fixed prefix in front.
 */
package com.cylevan.core.syncml.handler;

public abstract class AbstractStorageHandler implements StorageHandler {

    private final String STORE_NAME_PREFIX = "O3SIS_";
    protected String name = null;

    public AbstractStorageHandler(){
        super();
    }

    public AbstractStorageHandler(String name){
        super();
        this.name = name;
    }

    @Override
    public void setName(String name) {
        // This succeeds only while no name is held and the argument is non-null; a second call or
        // a null argument throws IllegalStateException.
        if(this.name == null && name != null){
            this.name = name;
        } else {
            throw new IllegalStateException("StorageName already set");
        }
    }

    protected final String getName() {
        return STORE_NAME_PREFIX + name;
    }
}
