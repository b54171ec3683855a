// Robolectric shadow of android.system.Os, standing in for the host's dup(2), which Robolectric
// lacks: Os.dup returns null there, so ExifInterface(FileDescriptor) fails. dup reopens the
// descriptor through /proc/self/fd; lseek and sysconf go on to Robolectric's own ShadowOs fakes.
package com.dalverex.timelab.shadows;

import android.system.Os;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(Os.class)
public class ShadowOsDup {

    @Implementation
    protected static FileDescriptor dup(FileDescriptor fd) throws IOException {
        int fdNumber = ReflectionHelpers.getField(fd, "fd");
        return new FileInputStream("/proc/self/fd/" + fdNumber).getFD();
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) {
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "lseek",
                ClassParameter.from(FileDescriptor.class, fd), ClassParameter.from(long.class, offset), ClassParameter.from(int.class, whence));
    }

    @Implementation
    protected static long sysconf(int name) {
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "sysconf", ClassParameter.from(int.class, name));
    }
}
