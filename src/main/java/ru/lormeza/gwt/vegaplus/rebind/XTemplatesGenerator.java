package ru.lormeza.gwt.vegaplus.rebind;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.dev.resource.Resource;

/**
 * GXT 3.1.1 XTemplates generator for GWT 2.8: GXT reads template files through
 * ResourceOracle.getResourceMap(), which GWT 2.7 removed; this looks them up by path instead.
 * Used only by the GWT compiler (registered in the GWT modules).
 */
public class XTemplatesGenerator extends com.sencha.gxt.core.rebind.XTemplatesGenerator {

    @Override
    protected InputStream getTemplateResource(GeneratorContext context, JClassType toGenerate, TreeLogger l,
            String markerPath) throws UnableToCompleteException {
        String path = toGenerate.getPackage().getName().replace(".", "/") + "/" + markerPath;
        Resource res = context.getResourcesOracle().getResource(path);
        try {
            if (res != null) {
                return res.openContents();
            }
            URL url = Thread.currentThread().getContextClassLoader().getResource(markerPath);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            l.log(TreeLogger.Type.ERROR, "Template could not be read: " + path, e);
            throw new UnableToCompleteException();
        }
    }
}
