/*
 * Declares a GWT ClientBundle of application images. Each accessor returns an ImageResource built
 * from the PNG named in its @Source annotation, and that file is looked up relative to this
 * interface's package. GWT.create generates the implementation at compile time, so every listed
 * PNG must exist beside the interface or the build fails. Callers use the shared INSTANCE instead
 * of creating their own bundle.
 */
package ru.lormeza.gwt.vegaplus.client.Images;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

/**
 * Доступные изображения приложения
 *
 */
public interface PortalImages extends ClientBundle {

    /**
     * Single generated bundle, created once when the interface is initialised and shared by every
     * caller of PortalImages.INSTANCE.
     */
    PortalImages INSTANCE = GWT.create(PortalImages.class);

    @Source("folder.png")
    ImageResource folder();

    @Source("addFolder.png")
    ImageResource addFolder();

    @Source("editFolder.png")
    ImageResource editFolder();

    @Source("delFolder.png")
    ImageResource delFolder();

    @Source("treeExpand.png")
    ImageResource treeExpand();

    @Source("treeCollapse.png")
    ImageResource treeCollapse();

    @Source("addRecord.png")
    ImageResource addRecord();

    @Source("copyRecord.png")
    ImageResource copyRecord();

    @Source("editRecord.png")
    ImageResource editRecord();

    @Source("viewRecord.png")
    ImageResource viewRecord();

    @Source("delRecord.png")
    ImageResource delRecord();

    @Source("menu.png")
    ImageResource menu();

    @Source("forms.png")
    ImageResource forms();

    @Source("procedures.png")
    ImageResource procedures();

    @Source("reports.png")
    ImageResource reports();

    @Source("help.png")
    ImageResource help();

    @Source("exit.png")
    ImageResource exit();

    @Source("users.png")
    ImageResource users();

    @Source("roles.png")
    ImageResource roles();

    @Source("select.png")
    ImageResource select();

    @Source("options.png")
    ImageResource options();

    @Source("filelinks.png")
    ImageResource filelinks();

    @Source("uploadFile.png")
    ImageResource uploadFile();

    @Source("loadFile.png")
    ImageResource loadFile();

    @Source("configExport.png")
    ImageResource configExport();

    @Source("configLoad.png")
    ImageResource configLoad();

    @Source("remFilter.png")
    ImageResource remFilter();

    @Source("setFilter.png")
    ImageResource setFilter();

    @Source("save.png")
    ImageResource save();

    @Source("list.png")
    ImageResource list();

    @Source("expand.png")
    ImageResource expand();

    @Source("find.png")
    ImageResource find();

    @Source("sel.png")
    ImageResource sel();

    @Source("config.png")
    ImageResource config();

    @Source("key.png")
    ImageResource key();
}
