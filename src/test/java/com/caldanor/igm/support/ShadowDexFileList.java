package com.caldanor.igm.support;

import com.caldanor.igm.IgmCoreActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import dalvik.system.DexFile;

/**
 * The host's part of PluginManager's plugin scan: on a device the APK's dex lists its classes;
 * under Robolectric that native list is null, so it is the compiled main classes.
 */
@Implements(DexFile.class)
public class ShadowDexFileList extends ShadowDexFile {

    @Implementation
    protected static String[] getClassNameList(Object cookie) {
        try {
            String self = IgmCoreActivity.class.getName().replace('.', '/') + ".class";
            String url = ClassLoader.getSystemResource(self).toURI().getPath();
            Path classes = new File(url.substring(0, url.length() - self.length())).toPath();
            try (Stream<Path> files = Files.walk(classes)) {
                return files.map(p -> classes.relativize(p).toString())
                        .filter(name -> name.endsWith(".class"))
                        .map(name -> name.substring(0, name.length() - 6).replace(File.separatorChar, '.'))
                        .sorted()
                        .toArray(String[]::new);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
