/*
 * Stand-in for the DEPP register interface header of Digilent's Adept runtime, which can't be had
 * here: the calls that the JniAdeptDepp glue makes, nothing more.
 */
#ifndef DEPP_H
#define DEPP_H

#include "dmgr.h"

BOOL DeppEnable(HIF hif);
BOOL DeppDisable(HIF hif);
BOOL DeppPutRegSet(HIF hif, BYTE *pbAddrData, DWORD nPairs, BOOL fOverlap);
BOOL DeppPutRegRepeat(HIF hif, BYTE bAddr, BYTE *pbData, DWORD cb, BOOL fOverlap);
BOOL DeppGetRegRepeat(HIF hif, BYTE bAddr, BYTE *pbData, DWORD cb, BOOL fOverlap);

#endif
