/*
 * Stand-in for the device manager (DMGR) header of Digilent's Adept runtime, which can't be had
 * here: the types and the calls that the JniAdeptDepp glue makes, nothing more.
 */
#ifndef DMGR_H
#define DMGR_H

typedef int BOOL;
typedef unsigned char BYTE;
typedef unsigned int DWORD;
typedef DWORD HIF;
typedef int ERC;

BOOL DmgrOpen(HIF *phif, char *szName);
BOOL DmgrClose(HIF hif);
ERC DmgrGetLastError(void);

#endif
