package com.cyvevo.books.dataholder;

/**
 * Java side of the native socket server through which other processes (the scanner) reach the
 * book database. It is held by an int handle; 0 means not listening.
 */
public class JniDbSocketServer {

    private int socket_server_ptr = 0;

    public synchronized boolean serverWork() {
        return socket_server_ptr != 0 && isWork0(socket_server_ptr);
    }

    /**
     * Starts listening on socketPath for clients of the database dbFile. Throws when this server
     * already listens. Returns false when native code cannot listen.
     */
    public synchronized boolean startListen(String socketPath, String dbFile) throws DbSocketWasCreatedException {
        if (socket_server_ptr != 0)
            throw new DbSocketWasCreatedException("socket server was created");
        socket_server_ptr = startListen0(socketPath, dbFile);
        return socket_server_ptr != 0;
    }

    /**
     * Clients are known by process name.
     */
    public synchronized void addClient(String processName) {
        if (socket_server_ptr != 0)
            addClient0(socket_server_ptr, processName);
    }

    public synchronized void removeClient(String processName) {
        if (socket_server_ptr != 0)
            removeClient0(socket_server_ptr, processName);
    }

    public synchronized void release() {
        int ptr = socket_server_ptr;
        if (ptr != 0) {
            socket_server_ptr = 0;
            stopListen0(ptr);
        }
    }

    private native int startListen0(String socketPath, String dbFile);
    private native boolean isWork0(int socketServerPtr);
    private native void addClient0(int socketServerPtr, String processName);
    private native void removeClient0(int socketServerPtr, String processName);
    private native void stopListen0(int socketServerPtr);
}
