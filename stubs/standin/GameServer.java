/*
 * Stand-in for the game server's notify port (a game server, not rebuilt): prints each username
 * line that EpayResponseScheduler sends.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class GameServer {

    /** Argument: the port to listen on. */
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            while (true) {
                try (Socket socket = server.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                    String username;
                    while ((username = in.readLine()) != null) {
                        System.out.println("Credited: " + username);
                    }
                }
            }
        }
    }
}
