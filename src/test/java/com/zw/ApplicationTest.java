/*
 * Starts the whole application and opens two raw TCP connections to port 6971. Each connection
 * must be closed by the server and produce an ERROR line naming T808MsgHandler and that client's
 * address and port.
 */
package com.zw;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.InputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class ApplicationTest {

    @Test
    void everyConnectionToPort6971IsLoggedAndClosed(CapturedOutput output) throws Exception {
        // Two rounds show the server keeps accepting after it closes one connection.
        for (int i = 0; i < 2; i++) {
            try (Socket socket = new Socket("127.0.0.1", 6971)) {
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                assertThat(in.read()).isEqualTo(-1);
                // Matching the client's own local port ties each log line to its own connection.
                assertThat(output.getOut())
                        .containsPattern("ERROR .*T808MsgHandler.*/127\\.0\\.0\\.1:" + socket.getLocalPort());
            }
        }
    }
}
