package com.zalrelix.eim.service.oscar.protocol.command.file;

/**
 * What a file transfer proposal offers: how many files, their total size and the name.
 */
public final class RvFileInfo
{
    private final int fileCount;
    private final long totalSize;
    private final String fileName;

    public RvFileInfo(int fileCount, long totalSize, String fileName)
    {
        this.fileCount = fileCount;
        this.totalSize = totalSize;
        this.fileName = fileName;
    }

    public int getFileCount()
    {
        return fileCount;
    }

    public long getTotalSize()
    {
        return totalSize;
    }

    /** The file's name, or the transfer's name for several files. */
    public String getFileName()
    {
        return fileName;
    }
}
