/*
 * Stand-in for the DEPP library of Digilent's Adept runtime, which can't be had here. Each
 * register access goes to the board stand-in in dmgr.c.
 */
#include "depp.h"

/* The board stand-in's own calls, from dmgr.c */
BOOL StubEnable(HIF hif, BOOL fEnable);
BOOL StubReg(HIF hif, BYTE bAddr, BYTE *pb, BOOL fWrite);

BOOL DeppEnable(HIF hif) { return StubEnable(hif, 1); }

BOOL DeppDisable(HIF hif) { return StubEnable(hif, 0); }

BOOL DeppPutRegSet(HIF hif, BYTE *pbAddrData, DWORD nPairs, BOOL fOverlap)
{
	for (DWORD i = 0; i < nPairs; i++)
		if (!StubReg(hif, pbAddrData[2*i], &pbAddrData[2*i+1], 1)) return 0;
	return 1;
}

BOOL DeppPutRegRepeat(HIF hif, BYTE bAddr, BYTE *pbData, DWORD cb, BOOL fOverlap)
{
	for (DWORD i = 0; i < cb; i++)
		if (!StubReg(hif, bAddr, &pbData[i], 1)) return 0;
	return 1;
}

BOOL DeppGetRegRepeat(HIF hif, BYTE bAddr, BYTE *pbData, DWORD cb, BOOL fOverlap)
{
	for (DWORD i = 0; i < cb; i++)
		if (!StubReg(hif, bAddr, &pbData[i], 0)) return 0;
	return 1;
}
