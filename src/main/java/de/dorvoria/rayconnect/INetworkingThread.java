/*
 * Base thread type whose subclasses must provide stopListening to end their loops.
 */
package de.dorvoria.rayconnect;

public  abstract class INetworkingThread extends Thread {

    abstract void stopListening();
}
