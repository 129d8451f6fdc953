package com.cyvevo.books.dataholder;

import com.cyvevo.books.dataholder.RpcErrorState;

/**
 * The database socket server through which the scanner process writes the book database.
 */
interface DbSocketServer {
    boolean createSocketServer(inout RpcErrorState ret);
    void addClient();
    void removeClient();
}
