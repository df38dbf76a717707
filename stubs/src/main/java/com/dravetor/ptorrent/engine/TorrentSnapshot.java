// Stand-in for the app's native torrent library (libtorrent session); the BitTorrent work goes to bt-core.
// This part is libtorrent's torrent_status (plus its file, piece, peer and tracker lists) at one moment.
package com.dravetor.ptorrent.engine;

public final class TorrentSnapshot {
    public String name, infoHash, savePath, comment, creator, error;
    public int state;
    public boolean paused, sequential;
    public int priority;
    public long totalSize, haveBytes, downloaded, uploaded, downloadRate, uploadRate, eta;
    public int progressPpm;
    public int connectedPeers, totalPeers;
    public String[] paths;
    public int[] filePriorities;
    public int[] fileProgress;
    public int pieceLength, pieceCount;
    public boolean[] havePieces;
    public int[] pieceAvailability;
    public String[] peerAddresses, peerClients;
    public long[] peerUpRates, peerDownRates, peerUploaded, peerDownloaded;
    public int[] peerProgressPpm;
    public String[] trackerUrls;
    public int[] trackerPeers;
}
