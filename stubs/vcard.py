#!/usr/bin/env python3
"""Stand-in for a smart card (a device): a virtual card in the vpcd reader of pcscd.

While this runs, the reader "Virtual PCD" holds a card. It connects to vpcd on 127.0.0.1:35963
and answers its messages (2-byte big-endian length, then data): 0x04 asks for the ATR; 0x00, 0x01
and 0x02 are power off, on and reset (no answer); anything longer is an APDU, answered 6D00
(instruction not supported), since the program only asks whether a card is present.
"""
import socket
import struct
import time

ATR = bytes.fromhex("3B8080010101")


def serve(sock):
    while True:
        head = sock.recv(2)
        if len(head) < 2:
            return
        (length,) = struct.unpack(">H", head)
        data = b""
        while len(data) < length:
            chunk = sock.recv(length - len(data))
            if not chunk:
                return
            data += chunk
        if data == b"\x04":
            answer = ATR
        elif len(data) == 1:
            continue
        else:
            answer = b"\x6d\x00"
        sock.sendall(struct.pack(">H", len(answer)) + answer)


while True:
    try:
        with socket.create_connection(("127.0.0.1", 35963)) as s:
            serve(s)
    except OSError:
        pass
    time.sleep(1)
