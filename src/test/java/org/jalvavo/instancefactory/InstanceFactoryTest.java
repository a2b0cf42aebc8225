/*
 * Exercises the InstanceFactory reached through Fi.get. It covers one cached instance per class
 * with @Inject fields filled, and @Static classes whose result is what their static getInstance
 * returns. It also covers @ManualInjectOnly classes, built anew on each call and injected only
 * through inject, and set, which overrides a class until clear.
 */
package org.jalvavo.instancefactory;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.ref.WeakReference;
import org.junit.After;
import org.junit.Test;

public class InstanceFactoryTest {
    static class Service {}

    static class Client {
        /**
         * Declared final and null, yet the assertions expect the factory to fill it with the
         * shared Service.
         */
        @Inject private final Service service = null;
        /**
         * The test expects this field to hold a WeakReference to Holder's instance.
         */
        @Inject(type = Holder.class) private final WeakReference<Object> held = null;
    }

    @Static
    abstract static class Holder {
        static final Object INSTANCE = new Object();

        static Object getInstance() {
            return INSTANCE;
        }
    }

    @ManualInjectOnly
    static class Manual {
        @Inject private Service service;
    }

    @After
    public void clear() {
        // Drops cached and set instances after each test, so no test sees another's objects.
        InstanceFactory.clear();
    }

    @Test
    public void oneInstancePerClassWithItsInjectedFields() {
        Client client = Fi.get(Client.class);
        assertSame(client, Fi.get(Client.class));
        assertSame(Fi.get(Service.class), client.service);
        assertSame(Holder.INSTANCE, client.held.get());
    }

    @Test
    public void staticClassesAnswerThroughTheirStaticMethod() {
        assertSame(Holder.INSTANCE, Fi.get(Holder.class));
    }

    @Test
    public void manualInjectOnlyClassesAreBuiltEachTime() {
        Manual first = Fi.get(Manual.class);
        assertNotSame(first, Fi.get(Manual.class));
        Manual built = new Manual();
        InstanceFactory.inject(built);
        assertSame(Fi.get(Service.class), built.service);
    }

    @Test
    public void setWinsUntilClear() {
        Service mine = new Service();
        InstanceFactory.set(mine, Service.class);
        assertSame(mine, Fi.get(Service.class));
        InstanceFactory.clear();
        // After clear, a fresh Service is built instead of the one set earlier.
        assertNotSame(mine, Fi.get(Service.class));
    }
}
